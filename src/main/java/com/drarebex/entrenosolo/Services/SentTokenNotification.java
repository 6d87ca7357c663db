/*
 * Started service that uploads the refreshed push token. Each start reads the ready flag and token
 * from preferences. When the flag is "1", it runs a background task that posts the company user
 * credentials and the token. A response with success 1 calls Stop, which removes the alarm, clears
 * the flag and ends the service. Any other outcome leaves the flag at "1", so a later start tries
 * again.
 */
package com.drarebex.entrenosolo.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.Prefs_generico;
import com.drarebex.entrenosolo.R;
import com.drarebex.entrenosolo.Utils.Codes;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SentTokenNotification extends Service {

    private final String TAG = "SentTokenNotification";

    private final int DELAY_SERVICE = 5000;

    private int count = 0;

    /**
     * Written on every start before the task is created, and read by the inner task when it builds
     * its parameters.
     */
    private String token_push;

    public SentTokenNotification() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The "0" default makes a missing flag count as not ready, so no request is sent.
        String isready = Prefs_generico.getPref(getBaseContext(), "TOKEN_READY_FOR_REFRESH", "0");
        token_push = Prefs_generico.getPref(getBaseContext(), "TOKEN_PUSH_REFRESH", "0");

        if (isready.equalsIgnoreCase("1")){
            UpdateTokenCompanyUser updateTokenTask = new UpdateTokenCompanyUser();
            updateTokenTask.execute();
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Removing the alarm stops future starts. Resetting the flag makes any start that still
     * arrives do nothing, and the service ends itself.
     */
    private void Stop() {
        Global.RemoveAlarmn(getBaseContext(), Codes.ALARM_TOKEN_REFRESH);
        Prefs_generico.setPref(getBaseContext(), "TOKEN_READY_FOR_REFRESH", "0");
        stopSelf();
    }

    /**
     * Non-static inner class, so it can read token_push and the service context while running in
     * the background.
     */
    private class UpdateTokenCompanyUser extends AsyncTask<String, String, JSONObject> {

        String token = "";

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Boolean internet = Global.HaveInternetConect(getBaseContext());

            // Cancelling here means doInBackground does not run and onCancelled is called instead
            // of onPostExecute. Stop is never reached, so the flag stays "1" for the next start.
            if (!internet){
                this.cancel(true);
            }
        }

        @Override
        protected JSONObject doInBackground(String... argumentos) {

            JSONObject json = null;

            try {

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                token = Prefs_generico.getPref(getBaseContext(), "COMPANY_USER_TOKEN", "");

                // With no stored user token the list stays empty, and the post below is still sent
                // without parameters.
                if (!token.equalsIgnoreCase("")) {

                    String code = Prefs_generico.getPref(getBaseContext(), "COMPANY_USER_CODE", "");

                    params.add(new BasicNameValuePair("company_user[token]", token));
                    params.add(new BasicNameValuePair("company_user[code]", code));
                    params.add(new BasicNameValuePair("android", "1"));
                    params.add(new BasicNameValuePair("company_user[token_push]", token_push));
                }

                // An exception leaves json null, which onPostExecute treats as not done.
                json = Global.PostJsonResquest(getResources().getString(R.string.URL) + "company_users/update_token_push_android.json", params);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            try
            {

                Log.e(TAG, String.valueOf(json));

                // The -1 default keeps a response without a "success" key from stopping the
                // service. For example {"success":0} is logged, but the alarm and flag stay as
                // they are.
                int success = -1;

                if (json != null) {
                    if (json.has("success")) {
                        success = json.getInt("success");
                    }

                    // Logged for any non-null response, even when success is not 1.
                    Log.e(TAG,"TOKEN_REFRESH_ENVIADO");

                    if (success == 1)
                        Stop();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
