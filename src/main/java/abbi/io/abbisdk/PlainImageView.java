/*
 * An ImageView subclass with only the context constructor and no added behavior.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.ImageView;

public class PlainImageView extends ImageView {
    public PlainImageView(Context context) {
        super(context);
    }
}
