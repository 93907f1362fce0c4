/*
 * Shared style constants. The dp spacings are converted to pixels once, when the class loads, and
 * the colours are strings that Color.parseColor accepts, including the ARGB warning colour.
 */
package abbi.io.abbisdk;

public class SdkStyle {
    public static String sdkVersion = "1.0.56";

    public static int smallSpacing = ViewUtils.dpToPx(4);
    public static int mediumSpacing = ViewUtils.dpToPx(8);
    public static int largeSpacing = ViewUtils.dpToPx(16);

    public static String primaryColor = "#3393d1";
    public static String accentColor = "#d64518";
    public static String textColor = "#222222";
    public static String dividerColor = "#c0c6d5";
    public static String warningColor = "#ffcc0000";
}
