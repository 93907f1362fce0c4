/*
 * A RelativeLayout subclass with only the context constructor, adding no behavior.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.RelativeLayout;

public class PlainLayout extends RelativeLayout {
    public PlainLayout(Context context) {
        super(context);
    }
}
