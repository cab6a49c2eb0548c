/*
 * Passes Google Pay requests from web content to the native Payments API and hands the result back
 * to the page. checkUrl turns an intercepted pay URL into a PaymentDataRequest and opens the
 * payment sheet under LOAD_PAYMENT_DATA_REQUEST_CODE. The activity result then reaches
 * checkPaymentIntent, which pulls out the token and calls the page's ajaxCommandPay in the
 * fragment's WebView. The wallet environment is test in debug builds and production otherwise.
 */
package my.tenet;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ValueCallback;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.net.URLDecoder;
import java.nio.charset.Charset;

import my.tenet.activity.MainActivity;
import my.tenet.fragment.FragmentView;

import org.json.JSONObject;

import tenet.lib.base.MyLog;

public class GooglePay {
    /**
     * This request code links the payment sheet's activity result to checkPaymentIntent.
     */
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 132;

    private static final String[] KEEP_FIELDS = new String[] {
            "allowedPaymentMethods",
            "transactionInfo",
            "merchantInfo",
            "apiVersion",
            "apiVersionMinor",
    };

    public static boolean checkUrl(MainActivity context, String url) {
        try {
            if (url == null || !url.startsWith("https://pay.google.com/gp/p/ui/pay")) return false;
            // The request JSON sits URL-encoded after a single "__WA__=" marker. With no marker,
            // or more than one, the URL is not handled.
            String[] parts = url.split("__WA__=");
            if (parts.length!=2) return false;
            url = URLDecoder.decode(parts[1], Charset.defaultCharset().toString());
            JSONObject params = new JSONObject(url).getJSONObject("args");
            // The "i" and "environment" keys of args are dropped before the rest is parsed as the
            // request.
            params.remove("i");
            params.remove("environment");

            PaymentDataRequest request = PaymentDataRequest.fromJson(params.toString());
            PaymentsClient paymentsClient = createPaymentsClient(context);

            context.getFragmentView().noRefreshOnResume = true;

            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), context, LOAD_PAYMENT_DATA_REQUEST_CODE);
            return true;
        } catch (Throwable e) {
            MyLog.err(e);
        }
        return false;
    }

    public static PaymentsClient createPaymentsClient(Activity activity) {
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(App.isDebug()?WalletConstants.ENVIRONMENT_TEST:WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    private static String getPaymentToken(Intent data) throws Throwable {
        PaymentData paymentData = PaymentData.getFromIntent(data);
        if (paymentData==null) return "";
        String json = paymentData.toJson();
        JSONObject obj = new JSONObject(json);
        obj = obj.getJSONObject("paymentMethodData").getJSONObject("tokenizationData");
        String token = obj.getString("token");
        // Reparsing makes a token that is not a JSON object throw here. It also yields compact
        // JSON text that can be embedded as a JavaScript object literal.
        token = new JSONObject(token).toString();
        return token;
    }

    public static boolean checkPaymentIntent(int requestCode, int resultCode, Intent data, FragmentView fragmentView) {
        // Returns false only for other request codes. For this code the result always counts as
        // consumed, including a cancel or an empty token.
        if (requestCode != LOAD_PAYMENT_DATA_REQUEST_CODE) return false;

        if (resultCode == Activity.RESULT_OK) {
            try {
                String token = getPaymentToken(data);
                if (token.isEmpty()) return true;

                // The token becomes a JS object literal and is stringified in the page. For
                // example, token {"a":1} hands ajaxCommandPay the string {"a":1}.
                String js = "var obj = "+token+"; var str = JSON.stringify(obj); ajaxCommandPay(str);";

                fragmentView.getWebView().evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        MyLog.log("Receive value: "+value);
                    }
                });
            } catch (Throwable e) {
                MyLog.err(e);
            }
        }
        return true;
    }
}
