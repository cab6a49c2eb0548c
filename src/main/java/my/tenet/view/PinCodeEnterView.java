/*
 * Keypad for entering a PIN, with digit buttons, an optional row of letter buttons, a clear key
 * and an apply key. Each key press appends the button's label to mPinText through onEnterText and
 * setPinText. setPinText redraws the display, masked as asterisks when secure, and passes the new
 * text to the text-changed listener. Hardware digit and delete keys are routed to the matching
 * on-screen button with performClick, so they take the same path. The apply key only runs the
 * Runnable given to setOnApplyListener.
 */
package my.tenet.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.tenet.R;

import tenet.lib.base.utils.Listeners;

public class PinCodeEnterView extends RelativeLayout {
    private final TextView mDescription;
    private Runnable mOnApply;
    private ViewGroup mLettersLayout;
    private final ProgressBar mProgress;

    public PinCodeEnterView(Context context) {
        this(context, null);
    }

    private boolean mSecure = false;
    /**
     * Holds the real entered text; mPinCode shows either this text or its mask, so reads must go
     * through getPinCode and not the TextView.
     */
    private String mPinText = "";
    TextView mPinCode;
    private Listeners.OnValueChanged<String> onTextChangedListener;

    public PinCodeEnterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.pin_code_layout, this, true);
        mDescription = findViewById(R.id.title);
        mProgress = findViewById(R.id.loadProgress);
        // Moves the progress bar above the sibling views it overlaps in this RelativeLayout.
        mProgress.bringToFront();
        setLoad(false);
        OnClickListener keyListener = v -> {
            String code = ((TextView) v).getText().toString();
            onEnterText(code);
        };
        // Only direct children are checked, plus the children of the letters layout. Any other
        // Button gets the shared key listener, so the label of a digit button is exactly what gets
        // appended.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v.getId() == R.id.pinCode) {
                mPinCode = (TextView) v;
            } else if (v.getId() == R.id.mLettersLayout) {
                mLettersLayout = (ViewGroup) v;
                for (int j = mLettersLayout.getChildCount() - 1; j >= 0; j--) {
                    View button = mLettersLayout.getChildAt(j);
                    button.setOnClickListener(keyListener);
                }
            } else if (v.getId() == R.id.but_clear) {
                v.setOnClickListener(view -> {
                    // Remove the last entered character (the shown text may be masked)
                    CharSequence txt = mPinText;
                    // Empty text is left alone; otherwise the last character is dropped. For
                    // example, "1234" becomes "123", shown as "***" when secure.
                    if (!TextUtils.isEmpty(txt)) {
                        txt = txt.toString().substring(0, txt.length() - 1);
                        setPinText(txt.toString());
                    }
                });
            } else if (v.getId() == R.id.but_apply) {
                v.setOnClickListener(view -> onApply());
            } else if (v instanceof Button) {
                v.setOnClickListener(keyListener);
            }
        }
        // Starts with an empty display, and the letter row stays hidden until setUseLetters(true)
        // is called.
        mPinCode.setText("");
        setUseLetters(false);
    }

    protected void onEnterText(String code) {
        CharSequence pin = getPinCode();
        if (pin == null) {
            pin = "";
        }
        // Appends to the unmasked text; for example, "12" plus the label "3" gives "123".
        setPinText(pin.toString() + code);
    }

    public void setSecure(boolean secure) {
        mSecure = secure;
        // Redraws the current text in the new mode without changing the text itself.
        mPinCode.setText(secure ? secureText(mPinText.length()) : mPinText);


    }

    /**
     * Builds a mask of len asterisks; a len of 0 or less gives an empty string.
     */
    public static String secureText(int len) {
        StringBuilder sb = new StringBuilder();
        for (int a = 0; a < len; a++) {
            sb.append('*');
        }
        return sb.toString();
    }

    public String getPinCode() {
        return mPinText;
    }

    public void setPinText(String text) {
        mPinText = text;
        mPinCode.setText(mSecure ? secureText(text.length()) : text);
        // The listener gets the unmasked text on every call, including a reset to an empty string.
        if (onTextChangedListener != null) {
            onTextChangedListener.onValueChanged(text);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Only ACTION_DOWN is handled, so one press gives one click. Key-up events and unmapped
        // keys go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int id = 0;
            switch (key) {
                case KeyEvent.KEYCODE_DEL:
                    id = R.id.but_clear;
                    break;
                case KeyEvent.KEYCODE_0:
                    id = R.id.but_0;
                    break;
                case KeyEvent.KEYCODE_1:
                    id = R.id.but_1;
                    break;
                case KeyEvent.KEYCODE_2:
                    id = R.id.but_2;
                    break;
                case KeyEvent.KEYCODE_3:
                    id = R.id.but_3;
                    break;
                case KeyEvent.KEYCODE_4:
                    id = R.id.but_4;
                    break;
                case KeyEvent.KEYCODE_5:
                    id = R.id.but_5;
                    break;
                case KeyEvent.KEYCODE_6:
                    id = R.id.but_6;
                    break;
                case KeyEvent.KEYCODE_7:
                    id = R.id.but_7;
                    break;
                case KeyEvent.KEYCODE_8:
                    id = R.id.but_8;
                    break;
                case KeyEvent.KEYCODE_9:
                    id = R.id.but_9;
                    break;
            }
            // id stays 0 for unmapped keys. A mapped button that is not in the layout also falls
            // back to super instead of consuming the event.
            if (id != 0) {
                View v = findViewById(id);
                if (v != null) {
                    v.performClick();
                    return true;
                }
            }

        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnApplyListener(Runnable runnable) {
        mOnApply = runnable;
    }

    void onApply() {
        // Does nothing when no apply listener is set.
        if (mOnApply != null) {
            mOnApply.run();
        }
    }

    public void setLoad(boolean load) {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        mProgress.setVisibility(load ? VISIBLE : INVISIBLE);

    }

    public TextView getDescription() {
        return mDescription;
    }

    public void setOnTextChangedListener(Listeners.OnValueChanged<String> onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    public void setUseLetters(boolean useLetters) {
        // GONE takes the letter row out of the layout entirely.
        mLettersLayout.setVisibility(useLetters ? VISIBLE : GONE);
    }
}
