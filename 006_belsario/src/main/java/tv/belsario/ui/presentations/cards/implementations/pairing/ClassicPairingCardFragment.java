/*
 * Shows a pairing card where the user taps a ten-key pad to build a numeric code and sends it to
 * the card controller. Every digit button and both optional side buttons share
 * numberPadClickListener, which routes by view id to onPinNumberButtonClicked,
 * onLeftPinButtonClicked or onRightPinButtonClicked. The code length and device name come from the
 * selected device and fall back to 4 and "TV". The controller answers through the View methods,
 * which reset the code or change the instruction text. The entered code is saved as a char array
 * and replayed digit by digit on restore.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.ui.presentations.views.BelsarioPinEntryContainer;
import tv.belsario.utils.Logger;

/**
 * Pairing card with a numeric keypad. Digits go into a BelsarioPinEntryContainer, which hands the
 * code to submitPinCode once it reports the entry as complete. Subclasses replace the code view
 * and the side buttons through the create* hooks.
 */
public class ClassicPairingCardFragment extends BaseFragment<PairingCardContract.Controller>
                                        implements PairingCardContract.View
{

    private static final String LOG_TAG = ClassicPairingCardFragment.class.getSimpleName();

    /**
     * Bundle key for the entered code, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String PIN_CODE = "pin_code";

    private String mInstructionText;
    /**
     * Built in onViewCreated from the code length and device name, and shown by
     * resetPINWithReenterMessage.
     */
    private String mRetryEntryText;

    private TextView mInstructions;

    /**
     * Created only by the base createPinCodeView, and used by getEnteredPinCode,
     * clearEnteredPinCode, onPinNumberButtonClicked and onRightPinButtonClicked.
     */
    private BelsarioPinEntryContainer mPinEntryContainer;

    /**
     * Left and right buttons are null when their create hook returns null. When present, each gets
     * a fixed id so the shared click listener can route it.
     */
    private View mLeftPinCodeButton;

    private View mRightPinCodeButton;

    // Creators

    public static ClassicPairingCardFragment newInstance() {
        return new ClassicPairingCardFragment();
    }

    /**
     * The arguments are attached with setArguments before the fragment is added.
     */
    public static ClassicPairingCardFragment newInstance(Bundle args) {
        ClassicPairingCardFragment fragment = new ClassicPairingCardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    // Lifecycle

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A retained instance is not destroyed and recreated on a configuration change, so fields
        // such as mRetryEntryText carry over while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.vzb_fragment_tv_pairing_entry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set text for failed retry
        String retryText = String.format(this.getResources().getString(R.string.vzb_pin_entry_error_instructions), String.valueOf(getPairingCodeLength()), getSelectedDeviceName());
        setRetryEntryText(retryText);

        setUpInstructionView(view);

        setUpPinCodeView(view);

        setUpPinCodeKeyboard(view);
    }

    @Override
    public void onViewStateRestored( Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The bundle is null on first creation, and the array is null when nothing was saved under
        // PIN_CODE.
        if (savedInstanceState != null) {
            char[] code = savedInstanceState.getCharArray(PIN_CODE);
            if (code != null) {
                restorePinCode(code);
            }
        }
    }

    @Override
    public void onSaveInstanceState( @NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty code is stored as an empty array, which later restores nothing.
        String code = getEnteredPinCode();
        outState.putCharArray(PIN_CODE, code.toCharArray());
    }

    // Public Methods - View

    @Override
    public void setMessage(String message) {
        mInstructions.setText(message);
    }

    @Override
    public void resetPINWithReenterMessage() {
        // Uses the text set in onViewCreated, or a later value from setRetryEntryText.
        resetPINWithMessage(mRetryEntryText);
    }

    @Override
    public void resetPINWithMessage(String message) {
        // The code is cleared first and the message is shown after it.
        clearEnteredPinCode();
        setMessage(message);
    }

    @Override
    public void confirmPINAccepted() {
        mInstructions.setText("Confirmed!");
    }

    // Protected

    protected void submitPinCode(String pinCode ) {
        // When no controller is returned, the code is dropped without notice.
        PairingCardContract.Controller cardController = getCardController();
        if (null != cardController) {
            cardController.userEnteredPIN(pinCode);
        }
    }

    /**
     * Reached only from refresh_button, which has its own listener outside the shared number-pad
     * listener.
     */
    private void doRefreshPairing() {
        PairingCardContract.Controller cardController = getCardController();
        if (null != cardController) {
            cardController.userRequestedRefresh();
        }
    }

    /**
     * This is also the replay path for restorePinCode, so an override changes both taps and
     * restored input.
     */
    protected void onPinNumberButtonClicked(final int num) {

        Logger.d(LOG_TAG, "onPinNumberButtonClicked(" + num + ")");
        mPinEntryContainer.inputValue(num);
    }

    /**
     * By default createLeftPinButton returns null, so no left button exists to call this.
     */
    protected void onLeftPinButtonClicked() {

        // Do nothing by default
    }

    /**
     * The default right button is the delete-styled image button, and this removes a digit from
     * the container.
     */
    protected void onRightPinButtonClicked() { mPinEntryContainer.deleteValue(); }

    // Protected - Spawning

    protected void setUpInstructionView(@NonNull View view) {

        // Uses the same placeholders as the retry text built in onViewCreated.
        mInstructionText = String.format(this.getResources().getString(R.string.vzb_pin_entry_instructions), String.valueOf(getPairingCodeLength()), getSelectedDeviceName());
        // mInstructions must be assigned here before setMessage or confirmPINAccepted can be
        // called.
        mInstructions =  view.findViewById(R.id.vzb_pairingCode_pinCodeInstructions);
        mInstructions.setText(mInstructionText);
    }

    private void setUpPinCodeView(@NonNull View view) {

        // A null view from the hook adds nothing. Otherwise the view gets a fixed id and is
        // centred at its natural size in the code container.
        View pinCodeView = createPinCodeView(view);
        if (null != pinCodeView) {
            pinCodeView.setId(R.id.vzb_pairingCode_pinEntryCode);
            FrameLayout pinCodeContainer = view.findViewById(R.id.vzb_pairingCode_pairingCodeContainer);
            pinCodeContainer.addView(pinCodeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Nullable
    protected View createPinCodeView(@NonNull View view) {

        // mEntryCompleteListener is a field set when the object is constructed, so it is already
        // non-null when registered here. The pin length comes from the device, for example 6 slots
        // when its controller reports 6 digits, otherwise 4.
        mPinEntryContainer = new BelsarioPinEntryContainer(view.getContext());
        mPinEntryContainer.setOnEntryCompletedListener(mEntryCompleteListener);
        mPinEntryContainer.setPinLength(getPairingCodeLength());
        return mPinEntryContainer;
    }

    /**
     * Haptic feedback is enabled on each key so the listener's performHapticFeedback call takes
     * effect.
     */
    private void setUpPinCodeKeyboard(@NonNull View view) {

        ((Button) view.findViewById(R.id.pinNumOne)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumOne)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumTwo)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumTwo)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumThree)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumThree)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumFour)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumFour)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumFive)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumFive)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumSix)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumSix)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumSeven)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumSeven)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumEight)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumEight)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumNine)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumNine)).setOnClickListener(numberPadClickListener);
        ((Button) view.findViewById(R.id.pinNumZero)).setHapticFeedbackEnabled(true);
        ((Button) view.findViewById(R.id.pinNumZero)).setOnClickListener(numberPadClickListener);

        // The id is set before the listener is attached because the listener identifies the button
        // only by getId.
        mLeftPinCodeButton = createLeftPinButton();
        if (null != mLeftPinCodeButton) {
            mLeftPinCodeButton.setId(R.id.vzb_pairingCode_pinCodeLeftButton);
            mLeftPinCodeButton.setHapticFeedbackEnabled(true);
            mLeftPinCodeButton.setOnClickListener(numberPadClickListener);

            ViewGroup leftButtonContainer = view.findViewById(R.id.pinButtonLeftContainer);
            leftButtonContainer.addView(mLeftPinCodeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mRightPinCodeButton = createRightPinButton();
        if (null != mRightPinCodeButton) {
            mRightPinCodeButton.setId(R.id.vzb_pairingCode_pinCodeRightButton);
            mRightPinCodeButton.setHapticFeedbackEnabled(true);
            mRightPinCodeButton.setOnClickListener(numberPadClickListener);

            ViewGroup rightButtonContainer = view.findViewById(R.id.pinButtonRightContainer);
            rightButtonContainer.addView(mRightPinCodeButton , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Refresh uses its own listener and gives no haptic tap.
        final Button refreshButton =  view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRefreshPairing();
            }
        });
    }

    @Nullable
    protected View createLeftPinButton() {
       return null;
    }

    @Nullable
    protected View createRightPinButton() {
        // Passing null attributes with a style attribute lets the theme's delete-button style
        // supply the look.
        return new BelsarioImageButton(getContext(), null, R.attr.vzb_pairingScreen_numPadDeleteButtonStyle);
    }

    /**
     * onViewCreated sets this once, so a later call replaces the text used by
     * resetPINWithReenterMessage.
     */
    protected void setRetryEntryText(String retryEntryText) {
        this.mRetryEntryText = retryEntryText;
    }

    // Private Methods

    private String getSelectedDeviceName() {

        // "TV" is used when no device is selected.
        String deviceName = "TV";
        DeviceInstance currentDevice = getSelectedDevice();
        if (null != currentDevice) {
            DeviceType currentDeviceType = currentDevice.getDeviceType();
            deviceName = currentDeviceType.getDeviceName();
        }

        return deviceName;
    }

    private int getPairingCodeLength() {

        // 4 is kept when there is no selected device or it has no controller.
        int pairingDigits = 4;
        DeviceInstance currentDevice = getSelectedDevice();
        if (null != currentDevice) {
            DeviceController deviceController = currentDevice.mDeviceController;
            if (null != deviceController) {
                pairingDigits = deviceController.getNumberOfPairingDigits();
            }
        }

        return pairingDigits;
    }

    protected String getEnteredPinCode() {
        return mPinEntryContainer.getPinCode();
    }

    protected void clearEnteredPinCode() {
        mPinEntryContainer.clearAll();
    }

    // Restores saved digits until the first non-digit

    private void restorePinCode( char[] code) {
        Log.d(LOG_TAG, "restorePinCode() code: " + String.valueOf(code));

        // Clearing first stops the restored digits from being appended to whatever the entry view
        // already holds.
        clearEnteredPinCode();

        for (char pinDigit : code) {
            int val;
            try {
                // Each char is parsed and replayed as a tap. For example, "12a4" replays 1 and 2,
                // then stops at 'a', so the 4 is lost.
                val = Integer.parseInt(String.valueOf(pinDigit));

                onPinNumberButtonClicked(val);
            }
            catch (NumberFormatException e) {
                Log.d(LOG_TAG, "restorePinCode() NumberFormatException, trying to parse: " + pinDigit);
                // Stops at the first non-digit, and the remaining characters are ignored.
                break;
            }
        }
    }

    private View.OnClickListener numberPadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int buttonId = view.getId();
            // Every routed tap vibrates, including the side buttons. An id with no matching branch
            // only produces the vibration.
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

            if (buttonId == R.id.pinNumOne) {
                onPinNumberButtonClicked(1);
            } else if (buttonId == R.id.pinNumTwo) {
                onPinNumberButtonClicked(2);
            } else if (buttonId == R.id.pinNumThree) {
                onPinNumberButtonClicked(3);
            } else if (buttonId == R.id.pinNumFour) {
                onPinNumberButtonClicked(4);
            } else if (buttonId == R.id.pinNumFive) {
                onPinNumberButtonClicked(5);
            } else if (buttonId == R.id.pinNumSix) {
                onPinNumberButtonClicked(6);
            } else if (buttonId == R.id.pinNumSeven) {
                onPinNumberButtonClicked(7);
            } else if (buttonId == R.id.pinNumEight) {
                onPinNumberButtonClicked(8);
            } else if (buttonId == R.id.pinNumNine) {
                onPinNumberButtonClicked(9);
            } else if (buttonId == R.id.pinNumZero) {
                onPinNumberButtonClicked(0);
            } else if (buttonId == R.id.vzb_pairingCode_pinCodeLeftButton) {
                onLeftPinButtonClicked();
            }  else if (buttonId == R.id.vzb_pairingCode_pinCodeRightButton) {
                onRightPinButtonClicked();
            }
        }
    };

    /**
     * Forwards the completed code from the container to submitPinCode.
     */
    final BelsarioPinEntryContainer.EntryCompleteListener mEntryCompleteListener = new BelsarioPinEntryContainer.EntryCompleteListener() {
        @Override
        public void onPinEntryCompleted(String enteredPin) {
            submitPinCode(enteredPin);
        }
    };
}
