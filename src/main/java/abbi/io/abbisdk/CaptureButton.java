/*
 * Builds the round capture control: a 60 dp circle in the primary colour with a 45 dp image
 * centred inside it, taken from the shared image cache.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CaptureButton extends RelativeLayout {

    public CaptureButton(Context context) {
        super(context);
        // Sizes are converted from dp, so the button keeps its physical size on any density.
        // FloatingCaptureButton reads these params to size its window.
        int captureImageSize = ViewUtils.dpToPx(45);
        int captureButtonSize = ViewUtils.dpToPx(60);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(captureButtonSize, captureButtonSize);
        setLayoutParams(layoutParams);
        SdkUtils.styleCircle(this, true);
        ImageView captureImage = new ImageView(context);
        LayoutParams imageLayoutParams = new LayoutParams(captureImageSize, captureImageSize);
        imageLayoutParams.addRule(CENTER_IN_PARENT);
        captureImage.setLayoutParams(imageLayoutParams);
        Bitmap logo = ImageCache.getInstance().getAsset("https://assets.example/sdk/capture_logo.png");
        // If the image is not cached, the circle still shows, empty, and the miss is logged.
        if (logo != null) {
            captureImage.setImageBitmap(logo);
        } else {
            SdkLogger.logError("Failed to load capture-image.");
        }
        addView(captureImage);
    }

}
