// Stand-in for Firebase's messaging service (not served here). Nothing pushes to it: a start or a
// test hands a RemoteMessage or a token to the app's service directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) { }
    public void onMessageReceived(RemoteMessage message) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
