/*
 * Paints a dimmed overlay with a transparent hole where the Spotlight is. An offscreen bitmap the
 * size of the spotlight's screen is filled with black at alpha 200, and the spotlight shape is
 * drawn into it with a paint that erases pixels. The bitmap is then copied onto the given canvas.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

public class SpotlightDrawable extends Drawable {

    private static final int overlayColor = Color.argb(200, 0, 0, 0);
    private final Paint clearPaint;
    private Canvas canvas;
    private Spotlight spotlight;
    private Bitmap bitmap;

    public SpotlightDrawable(final Spotlight spotlight) {
        this.spotlight = spotlight;
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR writes transparent pixels instead of blending, which turns the spotlight shape
        // into a hole in the overlay.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(final Canvas canvas) {
        try {
            if (bitmap == null || canvas == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(spotlight.getScreenWidth(), spotlight.getScreenHeight(), Bitmap.Config.ARGB_8888);
                this.canvas = new Canvas(bitmap);
            }
            // The bitmap is reused across draws, so it is wiped first; otherwise the overlay would
            // stack on the previous frame, darkening the dim area and filling the old hole.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            this.canvas.drawColor(overlayColor);
            spotlight.drawSpotlight(this.canvas, clearPaint);
            canvas.drawBitmap(bitmap, 0, 0, null);
        } catch (Exception e) {
            SdkLogger.logError("Draw spotlight error: %s", e.getMessage());
        }
    }

    @Override
    public void setAlpha(final int alpha) {

    }

    @Override
    public void setColorFilter(final ColorFilter filter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
