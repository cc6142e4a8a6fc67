/*
 * Robolectric tests that call the PortalPush plugin's register through the Capacitor bridge and
 * push messages through PortalMessagingService, then check the bridge's reply and the posted
 * notifications. register posts the call, answers the permission request it raises and returns the
 * last JavaScript the bridge evaluated, which holds the reply. Every looper is idled between steps
 * because the call and its reply are queued rather than run at once.
 */
package tz.co.nzura.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalAppTest.ShadowServiceWorkerController.class)
public class PortalAppTest {

    /**
     * The application context, so the service started in push and the manager read in shown share
     * one notification manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Robolectric has no WebView: a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Test
    public void registerAnswersWithTokenOnceAllowed() {
        // The reply must hold a non-empty token followed directly by granted true, so a change of
        // key order fails it; register must also leave the notification channel created.
        assertTrue(register(true).matches(".*\"token\":\"[^\"]+\",\"granted\":true.*"));
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(PortalNotices.CHANNEL_ID));
    }

    @Test
    public void registerStillAnswersWithTokenWhenRefused() {
        // A refused permission still gets a token, with granted false.
        assertTrue(register(false).matches(".*\"token\":\"[^\"]+\",\"granted\":false.*"));
    }

    @Test
    public void pushShowsAsNotificationThatOpensTheApp() {
        push("Reply", "Ready", "order-7");
        Notification shown = shown().get(0);
        assertEquals(PortalNotices.CHANNEL_ID, shown.getChannelId());
        assertEquals("Reply", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("order-7", open.getStringExtra("portalNotice"));
    }

    @Test
    public void emptyTitleTakesDefaultAndRepeatedTagReplaces() {
        // An empty title is replaced by the app's default title, and a second push with the same
        // tag replaces the first rather than adding one.
        push("", "First", "same");
        push("", "Second", "same");
        assertEquals(1, shown().size());
        Bundle extras = shown().get(0).extras;
        assertEquals("Nzura Portal", extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", extras.getString(Notification.EXTRA_TEXT));
    }

    private String register(boolean allow) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131";
        // Sets the WebView package Robolectric reports before the activity and its bridge are
        // created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The message is the JSON the web side posts to the androidBridge interface, asking the
        // PortalPush plugin to run register under callback 1.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"PortalPush\",\"methodName\":\"register\","
                        + "\"options\":{},\"type\":\"message\"}");
        // Lets the queued plugin call run as far as its permission request before any result is
        // delivered.
        idle();
        String permission = "android.permission.POST_NOTIFICATIONS";
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // Reuses the request code of the last permission request so the result answers the request
        // the plugin made.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {permission},
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs what the plugin thread and the main thread have queued. */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private void push(String title, String body, String tag) {
        // Uses the messaging event action and the app's package, with the push fields as extras
        // that become the message data.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("body", body).putExtra("tag", tag);
        // Fails unless the manifest declares PortalMessagingService for this action.
        assertEquals(PortalMessagingService.class.getName(),
                context.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // startCommand delivers the intent to onStartCommand, which hands it on to
        // onMessageReceived.
        Robolectric.buildService(PortalMessagingService.class, event).create().startCommand(0, 1);
    }

    private List<Notification> shown() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
