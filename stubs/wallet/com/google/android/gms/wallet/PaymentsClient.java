// Stand-in of Google Pay's PaymentsClient: it never pays; the task fails and carries the request for the sheet.
package com.google.android.gms.wallet;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    final Activity activity;
    final Wallet.WalletOptions options;

    PaymentsClient(Activity activity, Wallet.WalletOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new NoPaymentException(request.toJson()));
    }

    /** The failure of every stand-in payment; keeps the request JSON so the sheet can show it. */
    static final class NoPaymentException extends Exception {
        private static final long serialVersionUID = 1L;
        final String requestJson;

        NoPaymentException(String requestJson) {
            super("Google Pay stand-in: no payment");
            this.requestJson = requestJson;
        }
    }
}
