/*
 * Checks the push-token refresh path. NotificationToken, found through the manifest by the refresh
 * action, leaves an alarm; firing that alarm starts SentTokenNotification, which sends the token
 * to the CourseServer. RefreshAndFire serves both the success test and the refusal test; only the
 * stored session token passed to it differs. It waits on a log line because the upload ends off
 * the main thread.
 */
package com.drarebex.entrenosolo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.drarebex.entrenosolo.Services.NotificationToken;
import com.drarebex.entrenosolo.Services.SentTokenNotification;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TokenRefreshTest extends ServerTest {

    @Test
    public void refreshedTokenReachesTheServerWhenTheAlarmFires() throws Exception {
        ShadowAlarmManager alarms = RefreshAndFire("token-ana-2026");
        // The server saves a push token only when the session token matched, so equality shows
        // that the upload was accepted.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.user("ANA2026").getString("token_push"));
        assertEquals("0", Prefs_generico.getPref(RuntimeApp(), "TOKEN_READY_FOR_REFRESH", ""));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void refusedUploadKeepsTheFlagAndTheAlarm() throws Exception {
        ShadowAlarmManager alarms = RefreshAndFire("an-old-token");
        // A refused upload leaves the flag at "1" and the alarm still repeating every 80000 ms.
        assertEquals("1", Prefs_generico.getPref(RuntimeApp(), "TOKEN_READY_FOR_REFRESH", ""));
        assertEquals(80000, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void failureNotificationsCarryTheNoUpdateTextsAndStack() {
        String message = RuntimeApp().getString(R.string.MESSAGE_NO_UPDATE_TOKEN);
        String title = RuntimeApp().getString(R.string.TITLE_NO_UPDATE_TOKEN);
        // Shown twice to check that the two notifications stack rather than replace each other.
        Global.ShowNotification(RuntimeApp(), message, title);
        Global.ShowNotification(RuntimeApp(), message, title);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeApp().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, notifications.size());
        // getNotification looks a notification up by id, so one of the two must have been posted
        // with id 1.
        Notification shown = notifications.getNotification(1);
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, shown.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * With a stored session of that token, the push service refreshes the token, as Android starts
     * the service registered for it; then the alarm that it set fires and the upload ends.
     */
    private ShadowAlarmManager RefreshAndFire(String token) throws Exception {
        // Whether this token matches the one the server holds for the code decides if the upload
        // is accepted.
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_TOKEN", token);
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_CODE", "ANA2026");
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH).setPackage(RuntimeApp().getPackageName());
        // Resolving through the package manager checks that the manifest maps the refresh action
        // to NotificationToken, rather than starting the service by its class.
        ResolveInfo service = RuntimeApp().getPackageManager().resolveService(refresh, 0);
        assertEquals(NotificationToken.class.getName(), service.serviceInfo.name);
        // The inherited onStartCommand calls onTokenRefresh for this action.
        Robolectric.buildService(NotificationToken.class, refresh).create().startCommand(0, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeApp().getSystemService(Context.ALARM_SERVICE));
        // Sending the alarm's PendingIntent only records the service start, so the test finds it
        // and builds the service itself.
        alarms.peekNextScheduledAlarm().operation.send();
        Await(() -> shadowOf(RuntimeApp()).peekNextStartedService() != null);
        Intent upload = shadowOf(RuntimeApp()).getNextStartedService();
        assertEquals(SentTokenNotification.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(SentTokenNotification.class, upload).create().startCommand(0, 1);
        // Both tests wait for this log line, so the upload must log it on acceptance and on
        // refusal alike.
        Await(() -> ShadowLog.getLogsForTag("SentTokenNotification").stream().anyMatch(log -> log.msg.equals("TOKEN_REFRESH_ENVIADO")));
        return alarms;
    }
}
