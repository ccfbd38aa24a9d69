/*
 * Handles Firebase token refreshes and incoming data messages. A new token is compared with the
 * cached one; when the account is valid and the token differs, an auto-login is triggered to send
 * it to the server, and the new token is then cached. Each data message goes to parseNotification,
 * which checks for a "message" entry and the user's push preference, makes sure the channel
 * exists, and posts a notification that opens the mailbox. It then asks the API client to refresh
 * the unread count and the mailbox.
 */
package com.rallanor.android.ihubmobile.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ui.Locator;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase messaging service for push notifications received.
 * It handles messages data and displays in a new notification item.
 */
public class iHubFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "FCM";
    private static final String CHANNEL_ID = "iHubNotChnl";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "New token available: " + token);
        // The cached token must be read before setFCMTokenId overwrites it; in the other order,
        // the comparison would always match and no login would be triggered.
        String currentToken = iHubAPIClient.getInstance().getCachedFCMTokenId(getApplicationContext());

        if(iHubAPIClient.getInstance().accountValid() && !token.equalsIgnoreCase(currentToken)) {
            // trigger login to update server with new FCM tokenId
            Log.w(TAG, "Need send token to the server");
            Locator.getApplication().performAutoLoginOrLogout();
        }

        // The token is stored even when the account is invalid, so later comparisons use the
        // latest value.
        iHubAPIClient.getInstance().setFCMTokenId(token, this.getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "New notification data: " + remoteMessage.getData());
        parseNotification(remoteMessage.getData());
    }

    private void parseNotification(final Map<String, String> messageData) {
        // Messages without a "message" entry are dropped without a notification.
        if(messageData == null || !messageData.containsKey("message")) {
            return;
        }
        // The preference counts as true when it has never been set.
        boolean enablePushNotification = SharedConfig.getPreferences(getApplicationContext()).getBoolean("enable_push_notifications", true);
        if(!enablePushNotification)
            return;

        // Called for each message. On API 26+, a notification must have a channel before it is
        // posted, and creating a channel with an existing ID does not reset settings the user has
        // changed.
        createNotificationChannel();

        String fcmMessage = messageData.get("message");
        // If the "unreadCount" entry is absent, the badge number stays 0.
        int fcmUnreadCount = 0;
        if(messageData.containsKey("unreadCount")) {
            fcmUnreadCount = Integer.parseInt(messageData.get("unreadCount"));
        }

        String fcmTitle = getString(R.string.new_ihub_message);
        Context context = getApplicationContext();

        Intent intent = new Intent(this, LoggedInContainerActivity.class);
        intent.putExtra("open","mailbox");
        // CLEAR_TOP with SINGLE_TOP reuses a running LoggedInContainerActivity at the top of the
        // stack, which receives the "open"="mailbox" extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The fixed request code 0 with CANCEL_CURRENT replaces the previous pending intent each
        // time; FLAG_IMMUTABLE is required on API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On API 26+, the channel's settings decide the sound, so the custom sound set here only
        // takes effect on older versions.
        NotificationCompat.Builder mBuilder = new NotificationCompat .Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(fcmTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(fcmMessage))
                .setNumber(fcmUnreadCount)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(fcmMessage)
                .setColor(getResources().getColor(R.color.notification_background_color))
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/"+ R.raw.plucky));

       NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 1 makes each new message replace the previous notification instead of
        // stacking.
        notifyMgr.notify(1, mBuilder.build());

        // The count and mailbox are refreshed only when the application object is available.
        if(Locator.getApplication() != null) {
            iHubAPIClient.getInstance().requestMessagesCount(this.getApplicationContext());
            iHubAPIClient.getInstance().requestMailBox(this.getApplicationContext());
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "iHub notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
