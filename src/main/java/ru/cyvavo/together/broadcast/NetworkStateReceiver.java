/*
 * Runs on every broadcast it receives: it reads the active network from the connectivity service
 * and stores whether a connection exists and whether it is Wi-Fi in the application singleton. It
 * then starts the upload service with an intent carrying both flags and an integer intentType
 * marker.
 */
package ru.cyvavo.together.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.service.TogetherUploadService;

public class NetworkStateReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        updateNetworkState(context);
    }

    public void updateNetworkState(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Boolean isConnected = (activeNetwork != null) && activeNetwork.isConnected();
        Boolean isWiFi = false;
        // Wi-Fi is checked only when connected, so a missing or disconnected active network gives
        // false for both flags.
        if (isConnected)
            isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        TogetherApplication.getInstance().setNetworkState(isConnected, isWiFi);

        if (context != null){
            Intent i = new Intent(context, TogetherUploadService.class);
            i.putExtra("intentType", 111);
            i.putExtra("isConnected", isConnected);
            i.putExtra("isWiFi", isWiFi);
            context.startService(i);
        }
    }
}
