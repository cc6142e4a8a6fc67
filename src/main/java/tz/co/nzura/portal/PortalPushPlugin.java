/*
 * Gives the web layer a register method that returns the device's Firebase Cloud Messaging token
 * and whether notifications may be shown. On Android 13 and later it first asks for
 * POST_NOTIFICATIONS if needed. The permission result always leads on to fetchToken, so a token is
 * returned even when the user refuses.
 */
package tz.co.nzura.portal;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

/** Capacitor bridge for FCM token + notification permission. */
@CapacitorPlugin(
        name = "PortalPush",
        permissions = {
                @Permission(
                        alias = "notifications",
                        strings = {Manifest.permission.POST_NOTIFICATIONS})
        })
public class PortalPushPlugin extends Plugin {

    @PluginMethod
    public void register(PluginCall call) {
        // The runtime notification permission only exists from API 33, so earlier versions go
        // straight to the token.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The callback is found by this method name, so renaming afterPermission breaks the
            // flow.
            requestPermissionForAlias("notifications", call, "afterPermission");
            return;
        }
        fetchToken(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        fetchToken(call);
    }

    private void fetchToken(PluginCall call) {
        PortalNotices.ensureChannel(getContext());
        // This is read after any prompt has finished, and it counts as granted below API 33.
        final boolean granted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || getPermissionState("notifications") == PermissionState.GRANTED;
        // The lookup runs asynchronously, so the call is settled later: resolved with the token,
        // or rejected with "push_token_failed".
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    JSObject out = new JSObject();
                    out.put("token", token);
                    out.put("granted", granted);
                    call.resolve(out);
                })
                .addOnFailureListener(e -> call.reject("push_token_failed"));
    }
}
