// Stand-in of Google Pay's PaymentData: read back from a result Intent (only a test can put one there).
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    public static final String EXTRA_KEY = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** Null when the intent is null or carries no payment data. */
    public static PaymentData getFromIntent(Intent intent) {
        if (intent == null) return null;
        String json = intent.getStringExtra(EXTRA_KEY);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
