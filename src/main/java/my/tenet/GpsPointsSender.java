/*
 * Sends one placeholder location point to the server when the device's IP address changes.
 * sendGPSTask checks for an app token, a connection and a new address from getMobileIPAddress. It
 * then wraps a single LocationItem in a LocationList, serialises it with Gson and runs a
 * SendGpsTask on the thread pool. The static fields keep the task and the last address between
 * calls.
 */
package my.tenet;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import my.tenet.model.LocationItem;
import my.tenet.model.LocationList;
import my.tenet.tasks.SendGpsTask;

import tenet.lib.base.utils.TimeUtils;

public class GpsPointsSender {
    public static SendGpsTask mSendGpsTask;

    public static String lastIP = "";
    public static ArrayList<LocationItem> listTmpLocations = new ArrayList<>();

    public static String getUrlMain() {
        return App.get().getResources().getString(R.string.url_main);
    }

    public static void sendGPSTask() {
        String curIP = getMobileIPAddress();

        // Nothing is sent while mSendGpsTask still holds a task, or while the app has no token.
        if (mSendGpsTask==null && !TextUtils.isEmpty(App.get().getAppToken())) {
            if (ConnManager.get().isConnected() && !TextUtils.isEmpty(curIP) && !curIP.equals(lastIP)) {

                listTmpLocations.clear();

                // The point's time is the epoch converted to GMT and formatted as seconds, and its
                // coordinates are all zero.
                String gpsTime = String.format("%1$ts", TimeUtils.convertToGmt(new Date(0)));
 
                LocationItem locationItem = new LocationItem(gpsTime, "0.0", "0.0", "0.0", App.get().getSendGpsLS(), "my.tenet");

                listTmpLocations.add(locationItem);
                LocationList locations = new LocationList(listTmpLocations);
                String data = new Gson().toJson(locations);

                mSendGpsTask = new SendGpsTask(data, 1);

                mSendGpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // lastIP is recorded only after the task starts. A skipped call leaves lastIP
                // unchanged, so the next address change is still caught.
                lastIP = curIP;
            } else {
                Log.d("SendGps", "Not send data now");
            }
        } else {
            Log.d("SendGps", "Not send data now");
        }
    }

    public static String getMobileIPAddress() {
        try {
            // Returns the first non-loopback address on any interface, IPv4 or IPv6, not only a
            // mobile one. An exception or no match gives "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }
}
