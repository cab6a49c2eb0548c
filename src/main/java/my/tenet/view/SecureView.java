/*
 * Lock screen that authenticates by PIN or fingerprint and also drives entry of a new PIN. setMode
 * switches the visible layout for each Mode; for the fingerprint modes it also starts Security,
 * with onEndAuth as the callback. PIN entry reports through checkPinCode on every keystroke and
 * through onApplyPinCode on apply. onEndAuth records a success, sets mEatResume so the next
 * onResume is skipped, and then either passes the result to an outside listener or moves the view
 * to AUTH_SUCCESS or FINGER_ERROR. onResume picks the starting mode from the current
 * Security.Type.
 */
package my.tenet.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import my.tenet.App;
import my.tenet.R;
import my.tenet.Security;
import my.tenet.activity.MainActivity;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;

public class SecureView extends FrameLayout {
    private final TextView mTitle, mSubtitle;
    private final PinCodeEnterView mPinCode;
    private final Button mButtonFinger;
    private final Button mButtonPin;
    private final View mFingerLayout;
    private final ViewGroup mEnterPinLayout;
    /**
     * Set by onEndAuth so that the onResume following an auth result does not restart
     * authentication; that onResume clears it again.
     */
    private boolean mEatResume = false;
    private Mode mMode;
    private Listeners.OnValueChanged<Boolean> mOnEndAuthListener;

    public SecureView(Context context) {
        this(context, null);
    }

    public SecureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.secure_view, this, true);
        setBackgroundColor(Color.WHITE);
        // Empty click listeners, here and on the finger layout, consume taps so they do not reach
        // the views underneath.
        setOnClickListener(view -> {
        });

        mTitle = findViewById(R.id.mTitle);
        mSubtitle = findViewById(R.id.mSubtitle);
        mPinCode = findViewById(R.id.mPinCode);
        mButtonFinger = findViewById(R.id.mButtonFinger);
        mFingerLayout = findViewById(R.id.mFingerLayout);
        mEnterPinLayout = findViewById(R.id.mEnterPinLayout);

        mFingerLayout.setOnClickListener(view -> {

        });
        mButtonPin = findViewById(R.id.mButtonPin);
        mButtonPin.setOnClickListener(view -> {
            onButtonPinClicked();
        });
        mButtonFinger.setOnClickListener(view -> {
            setMode(Mode.UNLOCK_FINGER);
        });
        mPinCode.setSecure(true);
        mSubtitle.setTextColor(Color.RED);
        mPinCode.setOnTextChangedListener(this::checkPinCode);
        mPinCode.setOnApplyListener(this::onApplyPinCode);
    }

    private void onButtonPinClicked() {
        // In CHECK_FINGER this button reads as cancel and ends auth as a failure; in every other
        // mode it switches to PIN entry.
        if (mMode == Mode.CHECK_FINGER) {
            onEndAuth(false);
        } else {
            setMode(Mode.UNLOCK_PIN);
        }

    }

    private void onApplyPinCode() {
        String pinCode = mPinCode.getPinCode();
        if (mMode == Mode.NEW_PIN) {
            // A new PIN must be 4 to 8 characters long. For example, "123" is rejected with a
            // message, while "1234" is saved and auth ends with success.
            if (pinCode.length() >= 4 && pinCode.length() <= 8) {
                Security.setPinCode(pinCode);
                onEndAuth(true);
            } else {
                mSubtitle.setText(R.string.security_new_pin_bad_length);
                mSubtitle.setTextColor(Color.RED);
            }
        } else {
            // A wrong PIN shows an error and clears the entry. A correct one here only hides the
            // view through AUTH_SUCCESS and does not call onEndAuth.
            if (Security.checkPinCode(pinCode)) {
                setMode(Mode.AUTH_SUCCESS);
            } else {
                mSubtitle.setText(R.string.security_enter_pin_error);
                mPinCode.setPinText("");
            }
        }

    }

    private void checkPinCode(String pinCode) {
        // A new PIN is only taken by apply, even when it begins with the current one.
        if (mMode != Mode.NEW_PIN && Security.checkPinCode(pinCode)) {
            onEndAuth(true);
        } else {
            // The next typed character clears an old error. The empty text sent by a reset after a
            // wrong PIN leaves that error on screen.
            if (!TextUtils.isEmpty(pinCode)) {
                mSubtitle.setText("");
            }
        }
    }

    public void onResume() {
        // Skipped once after an auth result, and also while Security reports its biometric UI as
        // shown, so returning from it does not start another round.
        if (mEatResume || Security.isBioShown()) {
            mEatResume = false;
            return;
        }
        Security.Type type = Security.Type.current();
        switch (type) {
            case NONE:
                setMode(Mode.AUTH_SUCCESS);
                break;
            case PIN:
                setMode(Mode.UNLOCK_PIN);
                break;
            case FINGER:
                setMode(Mode.UNLOCK_FINGER);
                break;
        }
    }

    public void setMode(Mode mode) {
        mMode = mode;
        // The view hides on success, and also for fingerprint unlock when
        // Security.WITH_BIOMETRIC_PROMPT is set. A hosting MainActivity gets setMenu(true) only
        // while this view is visible.
        boolean hide = mMode == Mode.AUTH_SUCCESS || (Mode.UNLOCK_FINGER == mMode && Security.WITH_BIOMETRIC_PROMPT);
        setVisibility(hide ? INVISIBLE : VISIBLE);

        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).setMenu(!hide);
        }

        boolean start = false;
        if (mMode == Mode.UNLOCK_FINGER) {
            mButtonFinger.setVisibility(GONE);
            mFingerLayout.setVisibility(VISIBLE);
            start = true;
        } else if (mMode == Mode.CHECK_FINGER) {
            // CHECK_FINGER runs over a transparent background with PIN entry hidden, and turns the
            // PIN button into cancel.
            mEnterPinLayout.setVisibility(INVISIBLE);
            setBackgroundColor(0);
            mFingerLayout.setVisibility(VISIBLE);
            start = true;
            mButtonPin.setText(App.str(android.R.string.cancel));
        } else if (mMode == Mode.OLD_PIN) {
            // The PIN modes cancel any running fingerprint session before the keypad is shown.
            Security.cancel();
            mButtonFinger.setVisibility(GONE);
            mFingerLayout.setVisibility(INVISIBLE);
            mEnterPinLayout.setVisibility(VISIBLE);
            mPinCode.setSecure(true);
            mTitle.setText(R.string.security_old_pin_code);
            mSubtitle.setText("");
        } else if (mMode == Mode.NEW_PIN) {
            Security.cancel();
            mButtonFinger.setVisibility(GONE);
            mFingerLayout.setVisibility(INVISIBLE);
            mEnterPinLayout.setVisibility(VISIBLE);
            // A new PIN starts empty and is shown unmasked so the user can see what they set.
            mPinCode.setPinText("");
            mPinCode.setSecure(false);
            mTitle.setText(R.string.security_new_pin);
            mSubtitle.setTextColor(0xffaaaaaa);
            mSubtitle.setText(R.string.security_new_pin_finger_msg);
        } else if (mMode == Mode.UNLOCK_PIN) {
            // The switch-to-finger button appears only when fingerprint is the configured type.
            mButtonFinger.setVisibility(Security.Type.current() == Security.Type.FINGER ? VISIBLE : GONE);
            mFingerLayout.setVisibility(INVISIBLE);
            Security.cancel();
        } else if (mMode == Mode.FINGER_ERROR) {
            // Shows Security's last error and then recurses into UNLOCK_PIN, so mMode never stays
            // FINGER_ERROR.
            mSubtitle.setText(Security.LAST_ERR);
            setMode(Mode.UNLOCK_PIN);
        }

        if (start) {
            // Reached only for UNLOCK_FINGER and CHECK_FINGER, after the layout has been set.
            Security.start(SecureView.this, this::onEndAuth);
        }
    }

    public void setOnEndAuthListener(Listeners.OnValueChanged<Boolean> listener) {
        mOnEndAuthListener = listener;
    }

    public void onEndAuth(Boolean success) {
        MyLog.log("Auth end: " + success);
        // Only a success stamps the time.
        if (success) {
            Security.setSuccessTime();
        }
        mEatResume = true;
        // With a listener set, the view keeps its current mode and the listener decides what is
        // shown next.
        if (mOnEndAuthListener != null) {
            mOnEndAuthListener.onValueChanged(success);
        } else {
            setMode(success ? Mode.AUTH_SUCCESS : Mode.FINGER_ERROR);
        }
    }

    public void setUnlockMode() {
        // A fingerprint type unlocks by finger; any other type, NONE included, unlocks by PIN.
        setMode(Security.Type.current() == Security.Type.FINGER ? Mode.UNLOCK_FINGER : Mode.UNLOCK_PIN);
    }

    public void setTitle(int res) {
        mTitle.setText(res);
    }

    public enum Mode {UNLOCK_FINGER, UNLOCK_PIN, FINGER_ERROR, AUTH_SUCCESS, NEW_PIN, CHECK_FINGER, OLD_PIN}
}
