// On-screen keypad remote of the app install card: the arrow keys around OK, and Back, each sent to
// the TV through the KeycodeSender the card gives it. Without a sender the keys do nothing.
package tv.belsario.ui.presentations.views.digitalRemotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.ui.presentations.views.BelsarioButton;

/**
 * Rows are added top to bottom: Up, then Left/OK/Right, then Down, then Back. Each row centres its
 * keys.
 */
public class KeypadRemoteView extends LinearLayout {

    /**
     * Null until setKeycodeSender is called. It is read on each click, so the sender can be set or
     * replaced after the keys are built.
     */
    @Nullable
    private KeycodeSender mKeycodeSender;

    public KeypadRemoteView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        addView(row(key("\u25B2", KeyCode.KEY_CODE_UP)));
        addView(row(key("\u25C0", KeyCode.KEY_CODE_LEFT), key("OK", KeyCode.KEY_CODE_SELECT), key("\u25B6", KeyCode.KEY_CODE_RIGHT)));
        addView(row(key("\u25BC", KeyCode.KEY_CODE_DOWN)));
        addView(row(key("Back", KeyCode.KEY_CODE_BACK)));
    }

    /**
     * Passing null turns the keys into no-ops.
     */
    public void setKeycodeSender(@Nullable KeycodeSender keycodeSender) {
        mKeycodeSender = keycodeSender;
    }

    /**
     * Keys are added without layout params, so they get the row's defaults, in the order given.
     */
    private LinearLayout row(View... keys) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        for (View key : keys) {
            row.addView(key);
        }
        return row;
    }

    private BelsarioButton key(String label, final KeyCode keyCode) {
        BelsarioButton key = new BelsarioButton(getContext());
        key.setText(label);
        key.setTag(keyCode);
        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time rather than captured when the key is made, so a
                // later setKeycodeSender takes effect on existing keys.
                if (null != mKeycodeSender) {
                    mKeycodeSender.sendKeycode(keyCode);
                }
            }
        });
        return key;
    }
}
