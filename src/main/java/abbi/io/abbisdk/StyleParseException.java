/*
 * Checked exception that StyleParser throws with a failure message.
 */
package abbi.io.abbisdk;

public class StyleParseException extends Exception {

    private String message;

    public StyleParseException(String message) {
        super(message);
        this.message = message;
    }
}
