// PIN entry of the pairing card: one slot per digit of the TV's pairing code, filled by the number
// pad; when the last slot is filled it hands the whole code to its EntryCompleteListener.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.utils.Logger;

public class BelsarioPinEntryContainer extends LinearLayout {

    private static final String LOG_TAG = BelsarioPinEntryContainer.class.getSimpleName();

    private static final String EMPTY_SLOT = "-";

    /**
     * Told once per completed entry, with the code of exactly pin length digits.
     */
    public interface EntryCompleteListener {
        void onPinEntryCompleted(String enteredPin);
    }

    private final StringBuilder mPinCode = new StringBuilder();
    private int mPinLength = 0;
    @Nullable
    private EntryCompleteListener mEntryCompleteListener;

    public BelsarioPinEntryContainer(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setOnEntryCompletedListener(@Nullable EntryCompleteListener listener) {
        mEntryCompleteListener = listener;
    }

    /**
     * Rebuilds the digit slots; any digits entered so far are dropped.
     */
    public void setPinLength(int pinLength) {
        mPinLength = pinLength;
        mPinCode.setLength(0);
        removeAllViews();
        for (int i = 0; i < pinLength; i++) {
            BelsarioTextView slot = new BelsarioTextView(getContext(), null, R.attr.vzb_pairingScreen_pinNumberStyle);
            slot.setGravity(Gravity.CENTER);
            addView(slot, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        refreshSlots();
    }

    /**
     * Appends a digit; ignored once the code is complete.
     */
    public void inputValue(int value) {
        if (mPinCode.length() >= mPinLength) {
            Logger.d(LOG_TAG, "inputValue: entry already complete, ignoring " + value);
            return;
        }
        mPinCode.append(value);
        refreshSlots();
        if (mPinCode.length() == mPinLength && null != mEntryCompleteListener) {
            mEntryCompleteListener.onPinEntryCompleted(mPinCode.toString());
        }
    }

    /**
     * Removes the last digit, if any.
     */
    public void deleteValue() {
        if (mPinCode.length() > 0) {
            mPinCode.deleteCharAt(mPinCode.length() - 1);
            refreshSlots();
        }
    }

    public void clearAll() {
        mPinCode.setLength(0);
        refreshSlots();
    }

    public String getPinCode() {
        return mPinCode.toString();
    }

    private void refreshSlots() {
        for (int i = 0; i < getChildCount(); i++) {
            BelsarioTextView slot = (BelsarioTextView) getChildAt(i);
            slot.setText(i < mPinCode.length() ? String.valueOf(mPinCode.charAt(i)) : EMPTY_SLOT);
        }
    }
}
