/*
 * Builds the native views of a promotion from JSON element descriptions and styles them.
 * buildElement parses the element's style and creates an image, text, rectangle or button view
 * according to its type. Text, rectangles and buttons go through applyStyle, which paints a
 * rounded, bordered background and calls applyPosition. applyPosition sizes the view and turns
 * style offsets and alignment into margins within the container. Rectangles, buttons and the close
 * button are linked to click handling, and images come from ImageCache or a download, optionally
 * scaled and rounded.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class UiViewFactory {

    /**
     * Width and height choose one of three sizing modes. If both are positive, the bitmap is
     * scaled to exactly that size. A positive height with width -1 keeps the aspect ratio.
     * Anything else leaves the bitmap unscaled and lets the view crop it to fill its bounds.
     */
    public static PlainImageView createImageView(Context context, ViewGroup.LayoutParams lp, String url, int width, int height, int radius) {

        PlainImageView imageView = new PlainImageView(context);
        Bitmap bitmap;

        if (ImageCache.getInstance().contains(url)) {
            bitmap = ImageCache.getInstance().getAsset(url);
        } else {
            bitmap = ImageCache.downloadBitmap(url);
        }


        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } else if (height > 0 && width == -1) {
            // Example: a 400 by 200 bitmap with height 100 gives a ratio of 2.0 and a scaled width
            // of 200.
            double ratio = (double) bitmap.getHeight() / (double) height;
            int scaledWidth = (int) (bitmap.getWidth() / ratio);
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, height, true);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);

        }

        // Rounding runs after scaling, so the radius is in pixels of the final bitmap.
        if (radius > 0) {
            bitmap = roundCorners(bitmap, radius);
        }

        imageView.setImageBitmap(bitmap);

        imageView.setLayoutParams(lp);

        return imageView;
    }


    /**
     * Returns a new ARGB_8888 bitmap of the same size. An opaque rounded rectangle is drawn first,
     * then SRC_IN draws the source only where that rectangle is opaque. The corners therefore come
     * out transparent, and the grey fill never shows.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = radius;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns null when the style cannot be parsed, the type is missing or unknown, or any step
     * throws; each failure is logged.
     */
    public static View buildElement(Context context, PromotionViewState data, JSONObject jsonView, RelativeLayout.LayoutParams container) {

        View view = null;
        try {

            final PromotionStyle style = StyleParser.parseStyle(jsonView);

            final String type = jsonView.optString("type", null);

            switch (type) {

                case "img": {

                    RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Passing -1 for both sizes selects the crop-to-fill mode of createImageView.
                    // Images are positioned but not passed through applyStyle, so no background or
                    // border is drawn.
                    PlainImageView imageView = createImageView(context, l, jsonView.getString("url"), -1, -1, style.getBorderRadius());
                    applyPosition(imageView, l, container, style);
                    view = imageView;

                    break;
                }
                case "text": {

                    TextView textView = new TextView(context);
                    textView.setGravity(Gravity.CENTER);

                    textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
                    textView.setSingleLine(false);
                    // setLines fixes both the minimum and maximum at five, then setMaxLines raises
                    // the maximum to ten, so the view is five to ten lines tall.
                    textView.setLines(5);
                    textView.setMaxLines(10);

                    textView.setEnabled(false);
                    textView.setClickable(true);

                    String font = jsonView.optString("font");
                    try {
                        // optString returns an empty string when no font is given, which keeps the
                        // default typeface. A font that cannot be loaded is logged and the default
                        // stays.
                        if (!"".equals(font)) {
                            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
                        }
                    } catch (Exception ex) {
                        SdkLogger.logWithPriority("==ERR Failed to apply custom font [" + font + "] ==> Default Font" + ex.getLocalizedMessage(), UiViewFactory.class.getName(), Log.INFO);
                    }

                    textView.setText(resolveText(context, jsonView.getString("text")));
                    // The font size is applied in raw pixels, not scaled units.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getFontSize());

                    // Text colors shorter than three characters are ignored.
                    if (style.getTextColor() != null && style.getTextColor().length() > 2)
                        textView.setTextColor(Color.parseColor(style.getTextColor()));
                    applyStyle(textView, container, style);

                    //make sure that if a background color is missing - background will be transparent
                    if (style.getBackgroundColor() == null) {
                        textView.setBackgroundColor(0);
                    }

                    view = textView;

                    break;
                }
                case "rect": {

                    PlainLayout rectView = new PlainLayout(context);

                    applyStyle(rectView, container, style);

                    //add CTA
                    CallToAction clickEvent = new CallToAction(jsonView, data.getPromotionView().getPromotionId());
                    // Rectangles are clickable links but never take focus, so the back key is not
                    // bound to them.
                    PromotionClickHandler.getInstance().addLinkFor(data, clickEvent, style.isShowBackCover(), rectView, false);

                    view = rectView;

                    break;
                }

                case "btn": {

                    CenteredButton button = new CenteredButton(context, null, android.R.style.Holo_ButtonBar);

                    String font = jsonView.optString("font");
                    try {
                        if (!"".equals(font)) {
                            button.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
                        }
                    } catch (Exception ex) {
                        SdkLogger.logWithPriority("==ERR Failed to apply custom font [" + font + "] ==> Default Font" + ex.getLocalizedMessage(), UiViewFactory.class.getName(), Log.INFO);
                    }

                    button.setText(resolveText(context, jsonView.getString("text").trim()));

                    // A zero font size keeps the button's default text size.
                    if (style.getFontSize() != 0)
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getFontSize());


                    //in case the color is set - apply to the button's text
                    if (style.getTextColor() != null && style.getTextColor().trim().length() > 2)
                        button.setTextColor(Color.parseColor(style.getTextColor().trim()));

                    applyStyle(button, container, style);


                    //add CTA
                    CallToAction clickEvent = new CallToAction(jsonView, data.getPromotionView().getPromotionId());
                    PromotionClickHandler.getInstance().addLinkFor(data, clickEvent, style.isShowBackCover(), button, false);

                    button.setTransformationMethod(null); //keep the text's original case

                    view = button;

                    break;
                }

            }

        } catch (StyleParseException ex) {

            SdkLogger.logException(ex);
            SdkLogger.logWithPriority("==ERR Failed process ABUIGenerator" + ex.getLocalizedMessage(), UiViewFactory.class.getName(), Log.ERROR);


        } catch (Exception ex) {

            SdkLogger.logException(ex);
            SdkLogger.logWithPriority("==ERR Failed process ABUIGenerator" + ex.getLocalizedMessage(), UiViewFactory.class.getName(), Log.ERROR);
        }


        return view;
    }

    public static View createColorView(Context context, ViewGroup.LayoutParams lp, int color) {

        View view = new RelativeLayout(context);
        view.setLayoutParams(lp);
        view.setBackgroundColor(color);
        return view;
    }

    public static View createElement(Context context, JSONObject jsonView, RelativeLayout.LayoutParams containerParams, PromotionViewState data) {

        return buildElement(context, data, jsonView, containerParams);
    }

    /**
     * Text wrapped in square brackets names a string resource: "[title]" looks up the resource
     * title and returns its value. Every bracket in such text is removed. When no resource matches
     * or its value is empty, the bare name is returned. Any exception, such as from null text,
     * gives an empty string.
     */
    private static String resolveText(Context context, String text) {

        String txt = text;
        try {
            if (text.startsWith("[") && text.endsWith("]")) {
                txt = txt.replace("[", "");
                txt = txt.replace("]", "");

                Resources resources = context.getResources();
                int resourceId = resources.getIdentifier(txt, "string", context.getPackageName());
                // getIdentifier returns 0 when no resource has this name.
                if (resourceId > 0) {
                    String resolved = resources.getString(resourceId);
                    if (resolved != null && !"".equals(resolved)) {
                        txt = resolved;
                    }
                }
            }

            return txt;
        } catch (Exception e) {
            SdkLogger.logError("txt: %s. error: %s", txt, e.getMessage());
        }

        return "";
    }

    /**
     * Builds an asset address by appending the name to a fixed base, without encoding it.
     */
    public static String assetUrl(String asset) {
        return "https://assets.example/sdk/" + asset;
    }


    /**
     * Adds an 80 by 80 pixel close image with square corners, aligned to the parent's right with
     * 20-pixel top and right margins. It is linked with focus, so the back key also dismisses the
     * promotion, and its click event carries the promotion's data. Failures are logged and leave
     * the parent without the button.
     */
    public static void addCloseButton(PromotionView parent, PromotionViewPojo promotion, boolean showBackCover, WalkthroughMetaPojo stepMeta) {
        try {

            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 20;
            lp.rightMargin = 20;
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            final PlainImageView closeButton = UiViewFactory.createImageView(AbbiCore.getApplication().getApplicationContext(), lp, UiViewFactory.assetUrl("Xclose.png"), 80, 80, 0);

            //add CTA
            final CallToAction clickEvent = new CallToAction(promotion.getData(), promotion.getPromotionId());
            PromotionClickHandler.getInstance().addLink(promotion, stepMeta, showBackCover, clickEvent, closeButton, true);

            parent.addView(closeButton);

        } catch (Exception e) {
            SdkLogger.logError("Failed creating 'X' button. message: %s. promotion: %s. ", e.getMessage(), promotion.toString());
        }

    }

    /**
     * setBackground exists from API 16 on; older releases use setBackgroundDrawable.
     */
    public static void setBackgroundCompat(View view, GradientDrawable drawable) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * layoutParams belongs to the container; the view gets a fresh WRAP_CONTENT LayoutParams that
     * applyPosition fills in. An invalid background color throws from Color.parseColor up to the
     * caller.
     */
    public static void applyStyle(View view, RelativeLayout.LayoutParams layoutParams, PromotionStyle style) throws StyleParseException {

        final GradientDrawable gd = new GradientDrawable();

        gd.setShape(GradientDrawable.RECTANGLE);

        float borderRadius = 0;
        if (style.getBorderRadius() != 0) {
            borderRadius = style.getBorderRadius();
        }
        gd.setCornerRadius(borderRadius);

        int border = style.getBorderWidth();
        if (border > 0 && style.getBorderColor() != null && !"".equals(style.getBorderColor())) {

            try {
                // An unparsable border color falls back to a white stroke instead of failing the
                // element.
                gd.setStroke(border, Color.parseColor(style.getBorderColor()));
            } catch (Exception ex) {
                gd.setStroke(border, Color.WHITE);
            }
        }

        if (style.getBackgroundColor() != null && !"".equals(style.getBackgroundColor())) {
            gd.setColor(Color.parseColor(style.getBackgroundColor()));
        }

        if (style.getBackgroundColor() != null && !"".equals(style.getBackgroundColor())) {
            // This plain color is replaced when setBackgroundCompat installs the drawable, which
            // carries the same color in its fill.
            view.setBackgroundColor(Color.parseColor(style.getBackgroundColor()));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        applyPosition(view, lp, layoutParams, style);
        view.setLayoutParams(lp);


        setBackgroundCompat(view, gd);

    }

    /**
     * Sizes the view and turns style offsets into margins within the container. The size comes
     * from the style when positive, or else from an unconstrained measure. Offsets are applied in
     * the order bottom, top, left, right, and later ones replace earlier ones. Alignment then
     * overrides them when the view is smaller than the container on that axis. Negative top,
     * bottom, left or right values are ignored.
     */
    public static void applyPosition(View view, RelativeLayout.LayoutParams lp, RelativeLayout.LayoutParams containerParams, PromotionStyle style) {

        int width = 0;
        int height = 0;

        try {
            // A measure spec of 0 is UNSPECIFIED on both axes, so this gives the view's natural
            // size. If measuring throws, the current laid-out size is used instead.
            view.measure(0, 0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();

        } catch (Exception e) {
            width = view.getWidth();
            height = view.getHeight();
        }

        if (style.getWidth() > 0) {
            lp.width = style.getWidth();
            width = style.getWidth();
        } else {
            lp.width = width;
        }

        if (style.getHeight() > 0) {
            lp.height = style.getHeight();
            height = style.getHeight();
        } else
            lp.height = height;


        int x = style.getX();
        int y = style.getY();

        // Apply position per 'padding'
        if (style.getBottom() >= 0) {
            // With a positive y, the bottom offset is measured from y; otherwise it is measured
            // from the view's height. Example: container 1000, height 100 and bottom 50 give y
            // 850; with y 200 they give 750.
            if (y > 0) {
                y = containerParams.height - y - style.getBottom();
            } else {
                y = containerParams.height - height - style.getBottom();
            }
        }

        // top replaces any y set from bottom, and left replaces x. right is applied after left, so
        // it replaces x in turn.
        if (style.getTop() >= 0) {
            y = style.getTop();
        }


        if (style.getLeft() >= 0) {
            x = style.getLeft();
        }


        if (style.getRight() >= 0) {
            x = containerParams.width - width - style.getRight();
        }


        // Apply position in 'align' - if not conflicts with other values
        if (style.getVAlign() != null && height < containerParams.height) {
            // Alignment is skipped when the view is as tall as the container or taller.
            switch (style.getVAlign()) {
                case "top": {
                    y = 0;
                    break;
                }
                case "middle": {
                    // Example: container 800 and height 200 give y 400 - 100 = 300.
                    int half = containerParams.height / 2;
                    half = half - (height / 2);
                    y = half;
                    break;
                }
                case "bottom": {
                    y = containerParams.height - height;
                    break;
                }
            }
        }


        // Center example: container 500, element 100 gives x = 200.
        if (style.getHAlign() != null && width < containerParams.width) {
            switch (style.getHAlign()) {
                case "left": {
                    x = 0;
                    break;
                }
                case "right": {
                    x = containerParams.width - width;
                    break;
                }
                case "center": {
                    int half = containerParams.width / 2;
                    half = half - (width / 2);
                    x = half;
                    break;
                }

            }
        }

        if (lp != null) {
            // The left and top margins are x and y clamped at zero. The right margin fills the
            // remaining width when the container is wider, or else is 0, while the bottom margin
            // uses the unclamped y. Example: a container 500 wide, width 100 and x 200 give a left
            // margin of 200 and a right margin of 200.
            lp.setMargins(x > 0 ? x : 0,
                    y > 0 ? y : 0,
                    (containerParams.width > lp.width) ?
                            (containerParams.width - lp.width) - (x > 0 ? x : 0) :
                            0,
                    (containerParams.height - lp.height) - (y));
        }

    }

}
