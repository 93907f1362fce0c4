/*
 * Button that centers its content and sets all four paddings to zero as soon as it is built; it
 * offers only the three-argument constructor.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CenteredButton extends Button {
    public CenteredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        this.setGravity(Gravity.CENTER);
        this.setPadding(0,0,0,0);
    }
}
