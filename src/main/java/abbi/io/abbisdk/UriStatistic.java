package abbi.io.abbisdk;

/**
 * One promotion's numbers on one views path ("previous|current"): its click-through rate, which
 * weights the promotion there, and the median session time, the goal time before which the
 * promotion is mostly held back.
 */
public class UriStatistic {
    private final String viewsPath;
    private final double ctr;
    private final double median;
    private final long promotionId;

    public UriStatistic(String viewsPath, double ctr, double median, long promotionId) {
        this.viewsPath = viewsPath;
        this.ctr = ctr;
        this.median = median;
        this.promotionId = promotionId;
    }

    /** The promotion id the statistics are grouped under. */
    public long getKey() {
        return promotionId;
    }

    public String getViewsPath() {
        return viewsPath;
    }

    public double getWeight() {
        return ctr;
    }

    public double getGoalTime() {
        return median;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UriStatistic && ((UriStatistic) o).promotionId == promotionId
                && ((UriStatistic) o).viewsPath.equals(viewsPath);
    }

    @Override
    public int hashCode() {
        return viewsPath.hashCode() * 31 + (int) promotionId;
    }
}
