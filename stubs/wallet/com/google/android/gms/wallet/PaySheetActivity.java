// Stand-in of the Google Pay payment sheet: answers "not paid" at once; it never returns RESULT_OK.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.os.Bundle;

public class PaySheetActivity extends Activity {
    /** String extra with the PaymentDataRequest JSON the app asked for. */
    static final String EXTRA_REQUEST_JSON = "com.google.android.gms.wallet.stub.REQUEST_JSON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
