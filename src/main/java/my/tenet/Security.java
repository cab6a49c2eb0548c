/*
 * Decides whether the app needs a device check and runs it. start reports success at once on
 * Android below O, when no usable lock or fingerprint exists, or within 30 seconds after
 * setSuccessTime. Otherwise it launches one check through AndroidX BiometricPrompt or
 * FingerprintManagerCompat, chosen by WITH_BIOMETRIC_PROMPT. State is static: INST holds the
 * listener and the fingerprint cancel signal, and BIO_PROMPT holds the running prompt. Both
 * callback sets report through callListener, which clears this state first. A PIN code and the
 * chosen protection Type are kept in app preferences.
 */
package my.tenet;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import my.tenet.view.SecureView;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;

public class Security {

    /**
     * Non-null while a prompt check runs; cleared by callListener, cancel and ERROR_CANCELED.
     */
    static BiometricPrompt BIO_PROMPT;
    /**
     * Chooses the check path for start, canUseSecurity and isBioShown, so it must be set before
     * they are called.
     */
    public static boolean WITH_BIOMETRIC_PROMPT;

    /**
     * Also colors non-negative balances in the drawer profile row.
     */
    public static  final int COLOR_GREEN = 0xFF008800;
    /**
     * Text of the most recently reported error; each later error overwrites it.
     */
    public static String LAST_ERR;
    /**
     * Zero until setSuccessTime or after resetAuthTime, so the time-based skip in start does not
     * apply.
     */
    private static long LAST_CHECKED_TIME;
    private static final long CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    /**
     * True only between our own cancel after a success and the error that cancel produces.
     */
    private static boolean REMOVE_CANCEL = false;

    /**
     * Only the instance from the latest start; a new start replaces it, and the older listener is
     * no longer called.
     */
    private static Security INST;
    private CancellationSignal mCancel;
    private Listeners.OnValueChanged<Boolean> mListener;

    /**
     * Runs BiometricPrompt callbacks on the main thread.
     */
    private static Executor getExecutor(){
        return ContextCompat.getMainExecutor(App.get());
    }


    /**
     * In prompt mode a live prompt object counts as shown; in fingerprint mode a live cancel
     * signal does.
     */
    public static boolean isBioShown() {
        if (WITH_BIOMETRIC_PROMPT) {
            return BIO_PROMPT != null;
        } else if (INST != null) {
            return INST.mCancel != null;
        }


        return false;
    }

    /**
     * Clears the prompt and the signal before calling the listener, so isBioShown is already false
     * inside the listener.
     */
    private static void callListener(boolean success) {
        BIO_PROMPT = null;
        if (null != INST) {
            INST.mCancel = null;
            if (INST.mListener != null) {
                INST.mListener.onValueChanged(success);
            }
        }
    }

    private static BiometricPrompt createBiometricPrompt( FragmentActivity activity  ) {
        // Reset for every new prompt, so a flag left from an earlier success cannot swallow a real
        // user cancel.
        REMOVE_CANCEL = false;
        return new BiometricPrompt(activity, getExecutor(), new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                // ignore the error caused by our own cancel after a successful authentication
                if( errorCode == BiometricPrompt.ERROR_USER_CANCELED && REMOVE_CANCEL ) {
                    REMOVE_CANCEL = false;
                    return;
                }
                // ERROR_CANCELED calls no listener; the prompt counts as closed, so the next resume
                // starts a new check.
                if( errorCode == BiometricPrompt.ERROR_CANCELED ) {
                    BIO_PROMPT = null;
                    return;
                }
                // Any other error is logged and reported as a failed check.
                MyLog.log("Auth err: " + errorCode + " " + errString);
                LAST_ERR = errString.toString();
                callListener(false);
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded( androidx.biometric.BiometricPrompt.AuthenticationResult result) {
                MyLog.log("Auth success");
                // cancel closes the prompt and clears both fields. The flag is then raised so the
                // ERROR_USER_CANCELED that follows is ignored rather than reported as a failure.
                cancel();
                REMOVE_CANCEL = true;
                callListener(true);
                super.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt leaves the prompt open and reports nothing; only success or
                // an error ends the check.
                super.onAuthenticationFailed();
            }
        });

    }


    public static void setSuccessTime(){
        LAST_CHECKED_TIME = System.currentTimeMillis();
    }

    private static androidx.biometric.BiometricPrompt.PromptInfo createPromptInfo(){

      // BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL
        return new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                .setTitle(App.str(R.string.security_title))
                .setSubtitle(App.str(R.string.security_subtitle))
                .setConfirmationRequired(false)
                .setAllowedAuthenticators( BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    private static boolean isSecurityDisabledByTime()
    {
        // Example: setSuccessTime at 1000 ms with the 30000 ms interval skips checks up to 31000
        // ms, and 31001 ms checks again.
        return LAST_CHECKED_TIME + CHECK_INTERVAL >= System.currentTimeMillis();
    }

    public static Security start(final SecureView view, final Listeners.OnValueChanged<Boolean> listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !canUseSecurity() || isSecurityDisabledByTime() ) {
            // The listener is called before returning, and the caller gets null instead of an
            // instance.
            listener.onValueChanged(true);
            return null;
        }

        // The SecureView must sit in a FragmentActivity, or this cast throws.
        final FragmentActivity activity = (FragmentActivity) view.getContext();
        INST = new Security();
        INST.mListener = listener;
        if (WITH_BIOMETRIC_PROMPT) {
            withBiometricPrompt(activity);
        } else {
            withFingerprintManager(activity , view);
        }

        return INST;
    }

    public static boolean canUseSecurity() {
        if( WITH_BIOMETRIC_PROMPT ){
            KeyguardManager keyguardManager =(KeyguardManager)App.get().getSystemService(Context.KEYGUARD_SERVICE);
            // Prompt mode accepts the device credential, so any secure lock screen is enough.
            return keyguardManager != null && keyguardManager.isDeviceSecure();
        }

        FingerprintManagerCompat manager = FingerprintManagerCompat.from(App.get());
        // Fingerprint mode needs both hardware and at least one enrolled finger.
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    private static void withFingerprintManager(FragmentActivity activity, SecureView view) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(activity);
        // Assigned before createAuthCallback runs, because the callback captures this signal.
        INST.mCancel = new CancellationSignal();
        // No crypto object and flags 0; the new Handler uses the calling thread's Looper for
        // callbacks.
        manager.authenticate(null, 0,
                INST.mCancel, createAuthCallback(), new Handler());
    }

    private static FingerprintManagerCompat.AuthenticationCallback createAuthCallback(){
        // Lets a late cancel from an older check be told apart from the current one.
        final CancellationSignal signal = INST.mCancel;
        return new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A check the system cancelled counts as ended, so the next resume starts a new
                // one; the cancel of an older check leaves a newer one alone.
                if( errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ) {
                    if (INST.mCancel == signal) INST.mCancel = null;
                    return;
                }

                // Any other error is reported as a failure through callListener, which also drops
                // the signal.
                LAST_ERR = errString.toString();
                callListener(false);
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                callListener(true);
                super.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
    }

    /**
     * The prompt is stored before authenticate, so isBioShown and cancel can see it.
     */
    private static void withBiometricPrompt(FragmentActivity activity) {

        BIO_PROMPT = createBiometricPrompt(activity);
        BIO_PROMPT.authenticate( createPromptInfo() );

    }

    /**
     * Stops whichever check is running and clears its field; with nothing running it does nothing.
     */
    public static void cancel() {

        if (null != INST) {
            if(INST.mCancel != null) {
                INST.mCancel.cancel();
                INST.mCancel = null;
            }
        }
        if( BIO_PROMPT != null ){
            BIO_PROMPT.cancelAuthentication();
            BIO_PROMPT = null;
        }
    }

    public static boolean checkPinCode(String code) {
        // An empty code never matches, so with no stored PIN (default "") every code is rejected.
        return !TextUtils.isEmpty(code) && getPinCode().equals( code );

    }

    public static String getPinCode() {
        return App.prefs().getString("secPinCode","");
    }
    public static void setPinCode(String code) {
        App.prefs().edit().putString("secPinCode" ,code).apply();
    }
    public static boolean isSetSecurity() {
        // True once any Type has been stored, including NONE.
        return App.prefs().contains("secCType");
    }

    public static void resetAuthTime() {
        // Forces the next start to run a real check.
        LAST_CHECKED_TIME = 0;
    }

    /**
     * The id is what gets stored in preferences under "secCType"; str is a string resource id for
     * the label.
     */
    public enum Type {
        FINGER(1,R.string.security_type_touch), PIN(2,R.string.security_type_pin),NONE(3,R.string.security_type_none);
        public final int id;
        private final int str;

        Type(int id, int str) {
            this.id = id;
            this.str = str;
        }
        public String text() {
            return App.str(str);
        }

        public static void setCurrent(Type type){
            setCurrent(type.id);
        }
        public static void setCurrent(int id){
            App.prefs().edit().putInt("secCType" ,id).apply();
        }

        public static Type current() {
            // No stored value gives NONE, and an id that matches no constant gives FINGER.
            int id  = App.prefs().getInt("secCType" ,NONE.id);
            for (Type type: values()) {
                if( id == type.id ) return type;
            }

            return FINGER;
        }
    }
}
