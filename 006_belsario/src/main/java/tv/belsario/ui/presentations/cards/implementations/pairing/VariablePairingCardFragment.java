/*
 * Replaces the fixed-length slot entry with a plain text view that holds any number of digits. The
 * left button deletes, and the right button submits whatever has been typed, whatever its length.
 * Each method that used the slot container is overridden to read or write this text view instead.
 * The instruction and retry messages are fixed strings.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.ui.presentations.views.BelsarioTextView;

public class VariablePairingCardFragment extends StyleablePairingCardFragment {

    private TextView mPinEntryTextView;

    @Override
    protected void setUpInstructionView(@NonNull View view) {
        super.setUpInstructionView(view);

        // This replaces the formatted instruction text that super just set.
        setMessage("Please enter the code displayed on your TV");
    }

    @Override
    protected View createPinCodeView(@NonNull View view) {

        // No BelsarioPinEntryContainer is created here, so every base method that uses it is
        // overridden below.
        mPinEntryTextView = new BelsarioTextView(view.getContext(), null, R.attr.vzb_pairingScreen_pinNumberStyle);
        mPinEntryTextView.setHint("-");
        mPinEntryTextView.setText("");

        return mPinEntryTextView;
    }

    @Override
    @Nullable
    protected View createLeftPinButton() {

        return new BelsarioImageButton(this.getContext(), null, R.attr.vzb_pairingScreen_numPadDeleteButtonStyle);
    }

    @Override
    @Nullable
    protected View createRightPinButton() {

        return new BelsarioButton(this.getContext(), null, R.attr.vzb_pairingScreen_numPadSubmitButtonStyle);
    }

    @Override
    protected String getEnteredPinCode() {

        CharSequence pinCode = mPinEntryTextView.getText();
        // Null or empty text returns "", so appending and trimming always start from a string.
        if (TextUtils.isEmpty(pinCode)) {
            return "";
        }

        return pinCode.toString();
    }

    @Override
    protected void clearEnteredPinCode() {
        mPinEntryTextView.setText("");
    }

    @Override
    public void resetPINWithReenterMessage() {
        resetPINWithMessage("Please re-enter the code displayed on your TV");
    }

    @Override
    public void resetPINWithMessage(String message) {
        clearEnteredPinCode();
        setMessage(message);
    }

    @Override
    protected void onPinNumberButtonClicked(final int num) {

        // Digits are appended with no length limit, for example "12" plus 3 gives "123".
        String pinCode = getEnteredPinCode() + num;
        mPinEntryTextView.setText(pinCode);
    }

    @Override
    protected void onLeftPinButtonClicked() {

        String pinCode = getEnteredPinCode();
        if (pinCode.length() > 0) {
            // Removes the last digit, for example "123" becomes "12". An empty code stays empty.
            pinCode = pinCode.substring(0, pinCode.length() - 1);
        }
        else {
            pinCode = "";
        }

        mPinEntryTextView.setText(pinCode);
    }

    @Override
    protected void onRightPinButtonClicked() {

        String pinCode = getEnteredPinCode();
        // The code is submitted as typed, even when it is empty.
        submitPinCode(pinCode);
   }

}
