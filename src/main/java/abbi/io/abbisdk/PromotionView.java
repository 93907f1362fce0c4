package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

/**
 * Main promotions holder
 */
@SuppressLint("ViewConstructor")
public abstract class PromotionView extends RelativeLayout {
    private Context context;
    private final PromotionViewState dataPojo;
    private final boolean landscapeSupported;
    private boolean wasCreatedSuccessfully = true;

    /**
     * supportsLandscapeMode only decides the dimension swap below. landscapeSupported is just
     * stored for getLandscapeSupported.
     */
    public PromotionView(Context context, PromotionViewState dataPojo, boolean supportsLandscapeMode,
                         boolean landscapeSupported) {
        super(context);
        this.context = context;
        this.dataPojo = dataPojo;
        this.landscapeSupported = landscapeSupported;

        setClickable(false);

        final int currentOrientation = getResources().getConfiguration().orientation;

        // The swap needs non-negative offsets, landscape support and landscape orientation; for
        // example, a 300x400 offset becomes 400x300. A negative offset (-1x-1, no size of the
        // view's own) takes the screen size; any other offset the factory set is kept.
        if ((dataPojo.getScrollOffsetX() >= 0 && dataPojo.getScrollOffsetY() >= 0) &&
                (supportsLandscapeMode && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
            dataPojo.setScrollOffset(dataPojo.getScrollOffsetY(), dataPojo.getScrollOffsetX());
        } else if (dataPojo.getScrollOffsetX() < 0 || dataPojo.getScrollOffsetY() < 0) {
            dataPojo.setScrollOffset(dataPojo.getScreenSize().x, dataPojo.getScreenSize().y);
        }

        // Must follow the offset update, since applyLayout reads it.
        applyLayout();
    }

    /**
     * Sets the layout parameters so that all the content will be centered.
     */
    private void applyLayout() {
        RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        wlp.width = getDataPojo().getScrollOffsetX();
        // Height passes through calcViewYLocation, while width is used directly.
        wlp.height = ViewUtils.calcViewYLocation(getDataPojo().getScrollOffsetY());
        wlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(wlp);
    }

    /**
     * Resize view for support of increase in size
     */
    protected void resize(int width, int height) {
        RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Keeps the stored offset in line with the new size. Unlike applyLayout, it adds no
        // centering rule and applies the height unchanged.
        getDataPojo().setScrollOffset(width, height);

        wlp.width = width;
        wlp.height = height;
        setLayoutParams(wlp);
    }

    public boolean getWasCreatedSuccessfully() {
        return wasCreatedSuccessfully;
    }

    public boolean getLandscapeSupported() {
        return landscapeSupported;
    }

    /**
     * Getter for the data object
     */
    public PromotionViewState getDataPojo() {
        return dataPojo;
    }

    public void setWasCreatedSuccessfully(boolean wasCreatedSuccessfully) {
        this.wasCreatedSuccessfully = wasCreatedSuccessfully;
    }
}
