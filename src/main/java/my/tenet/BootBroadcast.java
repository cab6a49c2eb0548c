/*
 * Receives broadcasts such as the boot one and only logs each action; it starts nothing.
 */
package my.tenet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tenet.lib.base.MyLog;

public class BootBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.log("Start app on reboot: " + intent.getAction() );
    }
}
