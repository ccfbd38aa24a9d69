/*
 * Tracks connection state for the logged-in screen. Connectivity broadcasts set a coarse status.
 * While a network is present, a timer sends a request to a public web page every five seconds and
 * samples its download bandwidth to tell slow connections from normal ones. The status and the
 * timer are static, so they are shared by all instances. Each change is pushed to the activity's
 * connection status view on the UI thread; runAfterDelay starts polling after ten seconds and stop
 * cancels it.
 */
package com.rallanor.android.ihubmobile.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.controls.ConnectionStatusView;
import com.rallanor.android.ui.Locator;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Shared by all receivers; written from the broadcast thread and from OkHttp's callback
     * thread.
     */
    static int CURRENT_STATUS = -1;

    /**
     * Counts consecutive POOR readings; a connectivity broadcast or any reading other than POOR
     * resets it to 0.
     */
    private int timesOfPoorStatus = 0;

    private TimerTask timerTask;

    private ConnectionClassManager mConnectionClassManager;

    private DeviceBandwidthSampler mDeviceBandwidthSampler;

    /**
     * Set while a request is in flight, so the five-second timer skips a tick instead of starting
     * a second, overlapping request.
     */
    private volatile Boolean isStartedCheckingNetworkQuality = false;

    private final OkHttpClient client = new OkHttpClient();

    private static Timer timer;

    public NetworkChangeReceiver() {
        mConnectionClassManager = ConnectionClassManager.getInstance();

        mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();
    }

    public void runAfterDelay() {
        // Starts polling 10 seconds later on a one-shot timer that stop() cancels.
        stopCheckNetworkQuality();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startCheckNetworkQuality();
            }
        }, 10000);
    }

    public void stop() {
        stopCheckNetworkQuality();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Check Connectivity
        int status = NetworkUtil.getConnectivityStatus(context);
        // Losing the network stops polling, and regaining it from the no-internet state restarts
        // it; a change between two connected states leaves the timer running.
        if (status == ConnectionStatusView.CONNECTION_NO_INTERNET) {
            stopCheckNetworkQuality();
        } else if (CURRENT_STATUS == ConnectionStatusView.CONNECTION_NO_INTERNET){
            startCheckNetworkQuality();
        }
        CURRENT_STATUS = status;
        // A new network state starts a fresh poor-reading streak.
        timesOfPoorStatus = 0;
        updateUI();
    }

    private void startCheckNetworkQuality() {
        // Cancels any earlier timer, including the one-shot timer from runAfterDelay that may be
        // running this method, so only one polling timer exists.
        if (timer != null) {
            stopCheckNetworkQuality();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isStartedCheckingNetworkQuality)
                    makeRequest();
            }
        };
        // The first request fires immediately, then one every 5000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 5000);

    }

    private void stopCheckNetworkQuality() {
        Log.d("NetworkUtil", "Stop Check");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Sampling starts before the call and is stopped in both callbacks, so each sampling window
     * covers one download.
     */
    private void makeRequest() {
        Log.d("NetworkUtil", "Start Check");
        isStartedCheckingNetworkQuality = true;
        final Request request = new Request.Builder()
                .url("http://www.google.com/")
                .build();

        //To Start Measuring the Download Speed at the Start of Your Network Call:
        mDeviceBandwidthSampler.startSampling();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                //To Stop Sampling at the End of Your Network Call( also called on Failure):
                mDeviceBandwidthSampler.stopSampling();
                isStartedCheckingNetworkQuality = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean needUpdateUI = false;

                Log.d("NetworkUtil", mConnectionClassManager.getCurrentBandwidthQuality().toString());

                // Closing the body releases the connection held by the response.
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }

                // The third consecutive POOR reading (count 3 > 2) switches the status to slow;
                // the UI refreshes only when the status actually changes.
                if (mConnectionClassManager.getCurrentBandwidthQuality() == ConnectionQuality.POOR) {
                    timesOfPoorStatus++;
                    if (timesOfPoorStatus > 2) {
                        if (CURRENT_STATUS != ConnectionStatusView.CONNECTION_SLOW_INTERNET) {
                            CURRENT_STATUS = ConnectionStatusView.CONNECTION_SLOW_INTERNET;
                            needUpdateUI = true;
                        }
                    }
                } else {
                    // Any reading that is not POOR ends the streak.
                    timesOfPoorStatus = 0;
                    if (CURRENT_STATUS != ConnectionStatusView.CONNECTION_OK) {
                        CURRENT_STATUS = ConnectionStatusView.CONNECTION_OK;
                        needUpdateUI = true;
                    }
                }

                if (needUpdateUI) {
                    updateUI();
                }

                //To Stop Sampling at the End of Your Network Call:
                mDeviceBandwidthSampler.stopSampling();
                isStartedCheckingNetworkQuality = false;
            }
        });

    }

    /**
     * Callers run on timer and OkHttp threads, so the view update is posted to the activity's UI
     * thread; nothing happens while the activity or its status view is null.
     */
    private void updateUI() {
        LoggedInContainerActivity activity = (LoggedInContainerActivity) Locator.getApplication();
        if (activity != null && activity.connectionStatusView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.connectionStatusView.showWithStatus(CURRENT_STATUS);
                }
            });
        }
    }


}
