/*
 * Reports connectivity from the system ConnectivityManager: any active network gives
 * CONNECTION_OK, and no active network gives CONNECTION_NO_INTERNET. It never returns the slow
 * status, which only bandwidth polling sets.
 */
package com.rallanor.android.ihubmobile.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallanor.android.ihubmobile.controls.ConnectionStatusView;

class NetworkUtil {
    static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            return ConnectionStatusView.CONNECTION_OK;
        }
        return ConnectionStatusView.CONNECTION_NO_INTERNET;
    }
}
