// Text button of the SDK's cards: an AppCompatButton styled by the default style attribute it is
// created with.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class BelsarioButton extends AppCompatButton {

    public BelsarioButton(Context context) {
        super(context);
    }

    public BelsarioButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsarioButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
