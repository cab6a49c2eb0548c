// Stand-in of Google Pay's PaymentDataRequest: keeps the request JSON as given.
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    /** Throws IllegalArgumentException when the text is not a JSON object. */
    public static PaymentDataRequest fromJson(String json) {
        if (json == null) throw new IllegalArgumentException("paymentDataRequestJson is null");
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + e.getMessage(), e);
        }
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
