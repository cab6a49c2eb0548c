/*
 * Settings panel where the user picks a Security.Type and changes the PIN. Choosing a type saves
 * it at once. If it differs from the type in place at construction, this panel is swapped in its
 * parent for a SecureView that must confirm the change; a failed or abandoned check restores the
 * starting type. showView does the swapping by clearing the parent and adding either the
 * SecureView or this panel back. The type-change listener finally learns whether the type now
 * differs from mStartType.
 */
package my.tenet.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import my.tenet.R;
import my.tenet.Security;

import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;

public class SecuritySettingsView extends LinearLayout {
    private final FrameLayout mSecurityTypeDlg;
    private final RadioGroup mSecurityType;
    private final Button mSecurityTypeNext;
    private final View mSecurityFirstRunMsg;
    private final TextView mChangePin;
    /**
     * The parent is cached on the first showView, because this panel is removed from it while a
     * SecureView is shown.
     */
    private ViewGroup mParent;
    /**
     * Type in effect when the panel was built. It is restored on failure or back, and compared
     * against to decide what notifyChange reports.
     */
    private Security.Type mStartType;
    private SecureView mSecurityView;
    private Listeners.OnValueChanged<Boolean> mOnTypeChangeListener;

    public SecuritySettingsView(Context context) {
        this(context, null);
    }

    public SecuritySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context)
                .inflate(R.layout.security_settings_view, this, true);

        mSecurityTypeDlg = findViewById(R.id.mSecurityTypeDlg);
        mSecurityType = findViewById(R.id.mSecurityType);
        mSecurityTypeNext = findViewById(R.id.mSecurityTypeNext);
        mSecurityFirstRunMsg = findViewById(R.id.mSecurityFirstRunMsg);
        mChangePin = findViewById(R.id.mChangePin);

        mSecurityTypeNext.setOnClickListener(this::onSecurityTypeSelected);
        mStartType = Security.Type.current();
        setSecurityTypes();
        setOnClickListener(view -> {
        });
        mSecurityFirstRunMsg.setVisibility(GONE);

        mChangePin.setPaintFlags(mChangePin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mChangePin.setOnClickListener(view -> {
            changePin();
        });

    }

    private void changePin() {
        // With no PIN set, the flow goes straight to NEW_PIN. Otherwise the user first unlocks
        // with the old PIN or fingerprint; the PIN is then cleared and checkPin asks for a new
        // one.
        if (Security.getPinCode().isEmpty()) {
            showSecurityView(SecureView.Mode.NEW_PIN);
        } else {
            SecureView.Mode mode = mStartType == Security.Type.FINGER ? SecureView.Mode.UNLOCK_FINGER : SecureView.Mode.UNLOCK_PIN;
            showSecurityView(mode, success -> {
                if (success) {
                    Security.setPinCode("");
                    checkPin();
                } else {
                    showView(null);
                }
            });
        }
    }

    public SecuritySettingsView setOnSecurityTypeChangeListener(Listeners.OnValueChanged<Boolean> listener) {
        mOnTypeChangeListener = listener;
        return this;
    }

    private void onSecurityTypeSelected(View view) {
        // The radio ids are the Type ids set in setSecurityTypes, so the checked button maps
        // straight to a type. The type is saved before any check is done.
        Security.Type.setCurrent(mSecurityType.getCheckedRadioButtonId());
        Security.Type type = Security.Type.current();
        if (type == mStartType) {
            notifyChange();
            return;
        }
        // Fingerprint is confirmed with CHECK_FINGER. PIN needs the existing PIN entered, or a new
        // one set when none exists. Any other type, such as NONE, needs an unlock with the
        // starting method.
        if (type == Security.Type.FINGER) {
            showSecurityView(SecureView.Mode.CHECK_FINGER);
        } else if (type == Security.Type.PIN) {
            if (TextUtils.isEmpty(Security.getPinCode())) {
                checkPin();
            } else {
                showSecurityView(SecureView.Mode.UNLOCK_PIN);
            }
        } else {
            showSecurityView(mStartType == Security.Type.FINGER ? SecureView.Mode.UNLOCK_FINGER : SecureView.Mode.UNLOCK_PIN);
        }
    }

    private void showSecurityView(SecureView.Mode mode) {
        showSecurityView(mode, null);
    }

    private void showSecurityView(SecureView.Mode mode, Listeners.OnValueChanged<Boolean> listener) {
        mSecurityView = showView(new SecureView(getContext()));
        // Without a listener, results go to this panel's onEndAuth.
        mSecurityView.setOnEndAuthListener(listener == null ? this::onEndAuth : listener);
        mSecurityView.setMode(mode);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void onEndAuth(Boolean success) {
        if (success) {
            // A fingerprint type with no PIN yet goes on to set one before notifying.
            if (Security.Type.current() == Security.Type.FINGER && TextUtils.isEmpty(Security.getPinCode())) {
                checkPin();
            } else {
                notifyChange();
            }
        } else {
            // A failure puts the starting type back and returns to this panel.
            Security.Type.setCurrent(mStartType.id);
            showView(null);
        }
    }

    void checkPin() {
        // Also reached after a new PIN is confirmed: once a PIN exists, the flow ends with
        // notifyChange.
        if (TextUtils.isEmpty(Security.getPinCode())) {
            showSecurityView(SecureView.Mode.NEW_PIN);
        } else {
            notifyChange();
        }
    }

    private void notifyChange() {
        if (mOnTypeChangeListener != null) {
            // Passes true when the saved type differs from the starting one, for example PIN
            // changed to FINGER. A PIN change that keeps the same type passes false.
            mOnTypeChangeListener.onValueChanged(Security.Type.current() != mStartType);
        }
    }

    <T extends View> T showView(T view) {
        if (mParent == null) {
            mParent = (ViewGroup) getParent();
            // Without a parent nothing is swapped, and the view is returned unattached.
            if (mParent == null) {
                return view;
            }
        }
        // Clears every child of the parent, not only this panel.
        mParent.removeAllViews();
        if (view == null) {
            // Null means return to this panel; the radio list is rebuilt so it shows the type now
            // current.
            mSecurityView = null;
            mParent.addView(this);
            setSecurityTypes();
        } else {
            mParent.addView(view);
        }
        return view;
    }

    private void setSecurityTypes() {
        mSecurityType.removeAllViews();
        Security.Type type = Security.Type.current();
        for (Security.Type tp : Security.Type.values()) {
            RadioButton rb = new RadioButton(getContext());
            int p = Utils.dpToPx(4);
            rb.setPadding(0, p, 0, p);
            rb.setChecked(tp == type);
            rb.setTextColor(Color.BLACK);
            rb.setText(tp.text());
            rb.setId(tp.id);
            // The fingerprint option is listed but disabled when Security.canUseSecurity returns
            // false.
            if (!Security.canUseSecurity() && tp == Security.Type.FINGER) {
                rb.setEnabled(false);
            }
            mSecurityType.addView(rb);
        }
    }

    public void showFirstTimeWarn(boolean first) {
        mSecurityFirstRunMsg.setVisibility(first ? VISIBLE : GONE);
    }

    public boolean onBack() {
        // Back while a SecureView is shown returns to this panel and consumes the event.
        if (mSecurityView != null) {
            // Leaving the auth or PIN screen unfinished restores the starting type, as a failure does.
            Security.Type.setCurrent(mStartType.id);
            showView(null);
            return true;
        }
        // Leaving with a type other than NONE but no PIN set falls back to NONE. Returning false
        // lets the host handle back.
        if (Security.Type.current() != Security.Type.NONE && TextUtils.isEmpty(Security.getPinCode())) {
            Security.Type.setCurrent(Security.Type.NONE);
        }
        return false;
    }
}
