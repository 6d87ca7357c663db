/*
 * Receives FCM token refreshes and defers the upload. It stores the new token and a ready flag in
 * preferences, then registers the ALARM_TOKEN_REFRESH alarm. SentTokenNotification later reads
 * these same two keys. If storing the values or registering the alarm throws, the user gets a
 * notification instead.
 */
package com.drarebex.entrenosolo.Services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.Prefs_generico;
import com.drarebex.entrenosolo.R;
import com.drarebex.entrenosolo.Utils.Codes;

/**
 * Obtener el Token de FCM en tiempo de creación
 * llamada en todo slo cuando se regenere el token.
 */

public class NotificationToken extends FirebaseInstanceIdService {
    private static final String TAG = "NotificationToken";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // String.valueOf logs "null" rather than throwing when no token is available.
        Log.d(TAG, String.valueOf(refreshedToken));
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {

        try {
            // SentTokenNotification uploads only while this flag equals "1", so the flag and token
            // must both be stored before the alarm is registered.
            Prefs_generico.setPref(getBaseContext(), "TOKEN_READY_FOR_REFRESH", "1");
            Prefs_generico.setPref(getBaseContext(), "TOKEN_PUSH_REFRESH", token);
            Global.RegisteredAlarm(getBaseContext(), Codes.ALARM_TOKEN_REFRESH);
            Log.e(TAG,String.valueOf(token));

        } catch (Exception e) {
            // Any failure while storing or scheduling turns into a user-facing notification built
            // from the no-update-token strings.
            e.printStackTrace();
            Global.ShowNotification(getBaseContext(),getBaseContext().getResources().getString(R.string.MESSAGE_NO_UPDATE_TOKEN), getBaseContext().getResources().getString(R.string.TITLE_NO_UPDATE_TOKEN));
        }
    }
}
