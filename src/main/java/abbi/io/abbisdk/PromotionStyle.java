/*
 * Holds the parsed style of a promotion element as pixel values and raw strings. Size setters take
 * strings: a "px" suffix is read as dp and converted to pixels, and a "%" suffix is a share of the
 * screen. The screen is measured once in the constructor through the app's WindowManager, so
 * ABBI.getApp() must return the app before any instance is made. Colors, alignment and text
 * options are stored exactly as given.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class PromotionStyle {

    /**
     * Sizes stay 0 until a setter runs; a parseSize-based setter given a value without "px" or "%"
     * stores -1.
     */
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private int fontSize = 0;
    private String textColor = null;
    private String backgroundColor = null;
    private String borderColor = null;
    private int borderWidth = 0;
    private int borderRadius = 0;
    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;

    private String position;
    private String textTransform;

    private String hAlign;
    private String vAlign;
    private boolean showBackCover;
    private boolean hideCloseBtn;

    /**
     * Screen size in pixels, fixed at construction, so percentages do not follow a later rotation.
     */
    private Point screenSize;


    public PromotionStyle() {
        WindowManager wm = (WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE);
        screenSize = SdkUtils.getScreenSize(wm);
    }

    //======================================================================================================================================================================================================================================================
    //
    //                                                                      Methods
    //
    //======================================================================================================================================================================================================================================================
    private int parseSize(String key, String value) {
        // Stays -1 when the value has neither suffix, as with a bare "0". A remainder that is not
        // an integer, such as "1.5px", makes Integer.parseInt throw NumberFormatException.
        int pixels = -1;
        if (value.endsWith("px")) {
            String s = value.replace("px", "");
            pixels = Integer.parseInt(s);
            // Every key that calls parseSize is in this list, so a "px" value is always treated as
            // dp: "15px" becomes dpToPx(15).
            if (key.equals("x") || key.equals("y") || key.equals("width") || key.equals("height") || key.equals("top") || key.equals("bottom") || key.equals("left") || key.equals("right") || key.equals("fontSize")) {
                pixels = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), pixels);
            }
        }
        if (value.endsWith("%")) {
            String s = value.replace("%", "");
            pixels = Integer.parseInt(s);
            if (key.equals("x") || key.equals("width")) {
                // x and width scale by screen width, and y and height by screen height: "50%"
                // width on a 1080-wide screen gives 50 * 1080 / 100 = 540. top, bottom, left and
                // right keep the bare number.
                pixels = pixels * screenSize.x / 100;
            }
            if (key.equals("y") || key.equals("height")) {
                pixels = pixels * screenSize.y / 100;
            }
        }
        return pixels;
    }

    //======================================================================================================================================================================================================================================================
    //
    //                                                                      Gettes & Setters
    //
    //======================================================================================================================================================================================================================================================
    public int getX() {
        return x;
    }

    public void setX(String x) {
        this.x = parseSize("x", x);
    }

    /**
     * With needConvert false the string goes straight to Integer.parseInt and is stored
     * unconverted, so it must be a bare number; "100px" would throw.
     */
    public void setWidth(String width, boolean needConvert) {
        if (needConvert)
            this.width = parseSize("width", width);
        else
            this.width = Integer.parseInt(width);
    }

    public void setHideCloseBtn(boolean hideCloseBtn) {
        this.hideCloseBtn=hideCloseBtn;
    }

    public int getY() {
        return y;
    }

    public void setY(String y) {
        this.y = parseSize("y", y);
    }

    public void setHeight(String height, boolean needConvert) {
        if(needConvert) this.height = parseSize("height", height);
        else this.height=Integer.parseInt(height);
    }

    public int getWidth() {
        return width;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setFontSize(String fontSize, boolean needConvert) {
        if(needConvert) this.fontSize = parseSize("fontSize", fontSize);
        else this.fontSize=Integer.parseInt(fontSize);
    }

    public int getHeight() {
        return height;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setBorderWidth(String borderWidth) {
        // Accepts "2px" or a bare "2" and converts both as dp, unlike the parseSize setters, where
        // a bare number gives -1.
        int px;
        if( borderWidth.endsWith("px") )
            px=Integer.parseInt(borderWidth.replace("px",""));
        else
            px=Integer.parseInt(borderWidth);

        this.borderWidth = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), px);
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBorderRadius(String borderRadius) {
        // Parses the same way as setBorderWidth; CustomPromotionView uses the result as its clip
        // corner radius.
        int radius;
        if( borderRadius.endsWith("px") )
            radius=Integer.parseInt(borderRadius.replace("px",""));
        else
            radius=Integer.parseInt(borderRadius);

        this.borderRadius = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), radius);
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setTop(String top) {
        this.top = parseSize("top", top);
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    public void setBottom(String bottom) {
        this.bottom = parseSize("bottom", bottom);
    }

    public int getBottom() {
        return bottom;
    }

    public void setLeft(String left) {
        this.left = parseSize("left", left);
    }

    public void setRight(String right) {
        this.right = parseSize("right", right);
    }

    public boolean isShowBackCover() {
        return showBackCover;
    }

    public int getTop() {
        return top;
    }

    public void setShowBackCover(String backCoverVisible) {
        // Boolean.valueOf yields true only for "true", in any letter case; any other text or null
        // gives false.
        this.showBackCover=Boolean.valueOf(backCoverVisible);
    }

    public int getLeft() {
        return left;
    }

    public void setVAlign(String vAlign) {
        this.vAlign = vAlign;
    }

    public int getRight() {
        return right;
    }

    public void setHAlign(String hAlign) {
        this.hAlign = hAlign;
    }

    public String getHAlign() {
        return hAlign;
    }

    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    public String getVAlign() {
        return vAlign;
    }

    public boolean isShowCloseBtn() {
        // hideCloseBtn defaults to false, so the close button counts as shown until
        // setHideCloseBtn(true) is called.
        return !hideCloseBtn;
    }

}
