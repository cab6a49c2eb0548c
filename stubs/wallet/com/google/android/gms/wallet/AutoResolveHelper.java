// Stand-in of Google Pay's AutoResolveHelper: opens the stand-in payment sheet for a result.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    private AutoResolveHelper() {
    }

    public static <TResult> void resolveTask(Task<TResult> task, Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PaySheetActivity.class);
        if (task.isComplete() && task.getException() instanceof PaymentsClient.NoPaymentException) {
            intent.putExtra(PaySheetActivity.EXTRA_REQUEST_JSON,
                    ((PaymentsClient.NoPaymentException) task.getException()).requestJson);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
