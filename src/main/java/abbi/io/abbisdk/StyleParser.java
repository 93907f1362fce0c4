/*
 * Reads the style object nested in a view's JSON into a PromotionStyle. Each property is taken
 * from its StyleKey entry, falling back to that key's default when the property is absent. Font
 * size checks a second key before the StyleKey one, and text color falls back to main color after
 * color. Any exception while reading is rethrown as StyleParseException.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class StyleParser {

    public static PromotionStyle parseStyle(JSONObject jsonView) throws StyleParseException {

        try {

            PromotionStyle style = new PromotionStyle();
            // optJSONObject returns null when there is no style object; the first optString call
            // then throws, and the method reports a StyleParseException.
            final JSONObject json = jsonView.optJSONObject("style");

            style.setShowBackCover(json.optString(StyleKey.SHOULD_SHOW_BACK_COVER.key, (String) StyleKey.SHOULD_SHOW_BACK_COVER.defaultValue));
            style.setPosition(json.optString(StyleKey.POSITION.key, (String) StyleKey.POSITION.defaultValue));
            style.setTextTransform(json.optString(StyleKey.TEXT_TRANSFORM.key, (String) StyleKey.TEXT_TRANSFORM.defaultValue));
            // Boolean.valueOf gives true only for the text true in any letter case; every other
            // value gives false.
            style.setHideCloseBtn(Boolean.valueOf(json.optString(StyleKey.HIDE_CLOSE_BTN.key, (String) StyleKey.HIDE_CLOSE_BTN.defaultValue)));
            style.setHAlign(json.optString(StyleKey.H_ALIGN.key, (String) StyleKey.H_ALIGN.defaultValue));
            style.setVAlign(json.optString(StyleKey.V_ALIGN.key, (String) StyleKey.V_ALIGN.defaultValue));
            style.setTop(json.optString(StyleKey.TOP.key, (String) StyleKey.TOP.defaultValue));
            style.setBottom(json.optString(StyleKey.BOTTOM.key, (String) StyleKey.BOTTOM.defaultValue));
            style.setLeft(json.optString(StyleKey.LEFT.key, (String) StyleKey.LEFT.defaultValue));
            style.setRight(json.optString(StyleKey.RIGHT.key, (String) StyleKey.RIGHT.defaultValue));

            String fontSize = json.optString("font_size");  //"font_size" takes precedence over the style key
            // optString returns an empty string for a missing key, so the empty check is what
            // selects the StyleKey font size and its default.
            if (fontSize == null || "".equals(fontSize))
                fontSize = json.optString(StyleKey.FONT_SIZE.key, (String) StyleKey.FONT_SIZE.defaultValue);

            style.setFontSize(fontSize, true);
            style.setX(json.optString(StyleKey.X.key, (String) StyleKey.X.defaultValue));
            style.setY(json.optString(StyleKey.Y.key, (String) StyleKey.Y.defaultValue));

            style.setWidth(json.optString(StyleKey.WIDTH.key, (String) StyleKey.WIDTH.defaultValue), true);
            style.setHeight(json.optString(StyleKey.HEIGHT.key, (String) StyleKey.HEIGHT.defaultValue), true);

            // text color: first try color, then fall back to main_color
            String textColor = json.optString(StyleKey.COLOR.key, json.optString(StyleKey.COLOR.key));
            // A missing or empty color value falls through to the main color key.
            if (textColor == null || "".equals(textColor))
                textColor = json.optString(StyleKey.MAIN_COLOR.key, json.optString(StyleKey.COLOR.key));

            style.setTextColor(textColor);
            style.setBackgroundColor(json.optString(StyleKey.BACKGROUND_COLOR.key, (String) StyleKey.BACKGROUND_COLOR.defaultValue));
            style.setBorderColor(json.optString(StyleKey.BORDER_COLOR.key, (String) StyleKey.BORDER_COLOR.defaultValue));
            style.setBorderWidth(json.optString(StyleKey.BORDER_WIDTH.key, (String) StyleKey.BORDER_WIDTH.defaultValue));

            style.setBorderRadius(json.optString(StyleKey.BORDER_RADIUS.key, (String) StyleKey.BORDER_RADIUS.defaultValue));

            return style;
        } catch (Exception e) {
            // Only the localized message is kept; the original exception and its stack trace are
            // not attached.
            throw new StyleParseException("Could not parse view style : " + e.getLocalizedMessage());
        }
    }
}
