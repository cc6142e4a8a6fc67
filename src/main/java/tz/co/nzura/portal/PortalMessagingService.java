/*
 * Receives Firebase Cloud Messaging pushes and hands the data map's title, body and tag to
 * PortalNotices.post; a missing key is passed as null.
 */
package tz.co.nzura.portal;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Shows each portal push as a notification. */
public class PortalMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        PortalNotices.post(this, data.get("title"), data.get("body"), data.get("tag"));
    }
}
