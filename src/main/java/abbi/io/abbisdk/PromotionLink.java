package abbi.io.abbisdk;

/**
 * What a safe-start call-to-action carries: the url to open and the id of the promotion to show
 * after it, kept as the numeric string it arrived as.
 */
public class PromotionLink {
    private final String url;
    private final String promotionId;

    public PromotionLink(String url, String promotionId) {
        this.url = url;
        this.promotionId = promotionId;
    }

    public String getUrl() {
        return url;
    }

    public String getPromotionId() {
        return promotionId;
    }
}
