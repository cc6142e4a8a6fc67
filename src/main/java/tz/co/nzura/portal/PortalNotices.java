/*
 * Registers one high-importance "Portal updates" channel on Android 8 and later, and posts
 * notifications that reopen MainActivity with the tag as a "portalNotice" extra. post calls
 * ensureChannel first, so the channel exists before anything is shown on it. The tag's hash is
 * both the PendingIntent request code and the notification id. A repeat tag therefore replaces the
 * earlier notification and refreshes its intent extras, while a null tag always uses request code
 * 0 and id 1.
 */
package tz.co.nzura.portal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Android notification channel and posting of portal notifications. */
final class PortalNotices {

    static final String CHANNEL_ID = "nzura_portal_updates";

    private PortalNotices() {}

    static void ensureChannel(Context context) {
        // Channels exist only from API 26, so older devices and a null context return without
        // doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, which makes repeated calls cheap and harmless.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Portal updates",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(
                "New updates, replies and finished steps from the businesses you work with.");
        nm.createNotificationChannel(channel);
    }

    static void post(Context context, String title, String body, String tag) {
        ensureChannel(context);

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null tag is sent as an empty string, so the activity always gets a non-null extra.
        open.putExtra("portalNotice", tag == null ? "" : tag);

        // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with the same request
        // code already exists. Android 12 and later require an explicit mutability flag such as
        // FLAG_IMMUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(
                context, tag == null ? 0 : tag.hashCode(), open, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title == null || title.isEmpty() ? "Nzura Portal" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending);

        try {
            NotificationManagerCompat.from(context).notify(
                    tag == null ? 1 : tag.hashCode(), builder.build());
        } catch (SecurityException ignored) {
            // Notification permission not granted — drop silently.
        }
    }
}
