/*
 * Starts the update service whenever this receiver gets a broadcast while the mobile-data network
 * is connected or connecting.
 */
package com.brivonia.lugat.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class LugatReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "Lugat";
		
	public void onReceive(final Context context, final Intent intent) {
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the mobile network is checked, so a Wi-Fi-only connection starts no update; ni is
        // null on devices that do not support this network type.
        NetworkInfo ni = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);       
        boolean isConnected = ni != null && ni.isConnectedOrConnecting(); 
        if(isConnected){
        	Log.i(LOG_TAG, "Internet Connected");	
        	context.startService(new Intent(context, LugatUpdateService.class));
        }        
	}	
}
