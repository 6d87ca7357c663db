/*
 * Static helpers shared by the app's screens: blocking HTTP GET and POST calls that parse the
 * reply into a JSONObject, a connectivity check with its dialog, alarms that fire the
 * InitServiceSentTokenNotification broadcast, numbered notifications, permission checks, and a
 * font pass over view trees. The company-user session lives in Prefs_generico under COMPANY_USER,
 * COMPANY_USER_CODE and COMPANY_USER_TOKEN. MainActivity's login writes those keys;
 * GetCompanyUser, CheckIfCompanyUser and GetUserTokenIFLogin read them; LogoutCompanyUser removes
 * them. Most helpers catch every exception, print it, and return null or false.
 */
package com.drarebex.entrenosolo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarebex.entrenosolo.Broadcasts.InitServiceSentTokenNotification;
import com.drarebex.entrenosolo.Utils.Codes;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Global {
   

    /**
     * Runs on the calling thread, so callers must be off the UI thread. A new client is built per
     * call and the HTTP status is not checked, so an error reply whose body is a JSON object comes
     * back like a success. Any failure returns null: network errors, an empty body, or a top-level
     * JSON array, which the JSONObject constructor rejects.
     */
    public static JSONObject GetJsonResquest(String url) {
        JSONObject json = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            HttpResponse resp = httpclient.execute(httpget);
            HttpEntity ent = resp.getEntity();
            String text_json = EntityUtils.toString(ent);
            // Logs the whole reply body at error level on every call.
            Log.e("text_json", text_json);
            json = new JSONObject(text_json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

  
    /**
     * True only when an active network exists and reports itself connected; no active network, as
     * in airplane mode, gives false, and so does any exception from the lookup.
     */
    public static boolean HaveInternetConect(Context context) {
        Boolean isconnect = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                isconnect = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isconnect;
    }


    /**
     * The dialog needs an activity context to be shown; a failure while building or showing it is
     * printed and swallowed. Ok opens the Wi-Fi settings screen, Cancel just closes the dialog.
     */
    public static void CrearDialogoInternet(final Context context) {
        try {
            AlertDialog.Builder d = new AlertDialog.Builder(context);
            d.setMessage("Please Conect to Internet");
            d.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
            d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            d.setCancelable(true);
            d.create();
            d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same threading and failure rules as GetJsonResquest; the params are sent form-encoded in
     * UTF-8, and a null list throws inside the try, so the result is null.
     */
    public static JSONObject PostJsonResquest(String url, List<NameValuePair> params) {
        JSONObject json = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity ent = resp.getEntity();
            String text_json = EntityUtils.toString(ent);
            json = new JSONObject(text_json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Only makes the view visible; stopAnim hides it again.
     */
    public static void startAnim(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void OpenPlayStore(Activity activity) {
        final String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The PendingIntent is keyed by REQUEST_CODE, so each code gets its own repeating alarm, and
     * RemoveAlarmn must be given the same code. Elapsed-realtime wakeup time counts sleep and
     * wakes the device: if elapsedRealtime is 100000 ms, the first fire is at 103000 and later
     * ones every 80000 ms, at 183000, 263000 and so on. Calling again with the same code replaces
     * the earlier alarm.
     */
    public static void RegisteredAlarm(Context activity, int REQUEST_CODE) {
        try {

            Intent i = new Intent(activity, InitServiceSentTokenNotification.class);
            PendingIntent sender = PendingIntent.getBroadcast(activity, REQUEST_CODE, i, 0);

            long firstTime = SystemClock.elapsedRealtime();
            firstTime += 3000;
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 1000 * 80, sender);

        } catch (Exception e) {
            e.printStackTrace();
            // Only the token refresh alarm reports a scheduling failure to the user.
            if (REQUEST_CODE == Codes.ALARM_TOKEN_REFRESH) {
                // ShowNotification uses its third argument as the title, so TITLE_NO_UPDATE_TOKEN
                // is shown as the title and MESSAGE_NO_UPDATE_TOKEN as the text.
                Global.ShowNotification(activity, activity.getResources().getString(R.string.MESSAGE_NO_UPDATE_TOKEN), activity.getResources().getString(R.string.TITLE_NO_UPDATE_TOKEN));

            }
        }
    }

    /**
     * The third argument becomes the title and the second the body text. Each call takes its id
     * from NOTFICIATION_ID and then stores id + 1, so earlier notifications stay instead of being
     * replaced. The counter is kept as a string because it is read with the string getter. The
     * activity PendingIntent's request code is the current time in milliseconds cut to an int,
     * which gives each notification its own intent. Tapping it opens MainActivity and removes it.
     */
    public static void ShowNotification(Context context, String title, String messafe) {
        try {

            // The key spelling must match the write below. A value that is not numeric makes
            // Integer.valueOf throw, and then no notification is posted.
            int notification_id = Integer.valueOf(Prefs_generico.getPref(context, "NOTFICIATION_ID", "0"));
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
            Notification n = new Notification.Builder(context)
                    .setContentTitle(messafe)
                    .setContentText(title)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))

                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true).build();


            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notification_id, n);
            Prefs_generico.setPref(context, "NOTFICIATION_ID", String.valueOf(notification_id + 1));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all three session keys; afterwards GetUserTokenIFLogin returns null, GetCompanyUser
     * returns null and CheckIfCompanyUser returns false.
     */
    public static void LogoutCompanyUser(Context context) {
        Prefs_generico.removePref(context, "COMPANY_USER_CODE");
        Prefs_generico.removePref(context, "COMPANY_USER_TOKEN");
        Prefs_generico.removePref(context, "COMPANY_USER");
    }

    public static void RemoveAlarmn(Context context, int REQUEST_CODE) {
        Intent intent = new Intent(context, InitServiceSentTokenNotification.class);
        // Builds an intent equal to the one RegisteredAlarm used, same receiver and request code;
        // AlarmManager.cancel removes alarms whose intent matches it.
        PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        Log.e("ALARMA", "ALARMA FUERA");

    }
    
    /**
     * Hides the view, keeping its layout space.
     */
    public static void stopAnim(View view) {
        view.setVisibility(View.INVISIBLE);
    }
    /**
     * Returns true only when the permission is already granted. When it is not,
     * checkSelfPermission reports PERMISSION_DENIED, which is -1, so both branches return false.
     * Nothing is requested here; RequestPermissions does that.
     */
    public static Boolean LoadPermissions(String perm, int requestCode, Activity ac) {

        if (ContextCompat.checkSelfPermission(ac, perm) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(ac, perm)) {
                return false;

            }

            if (ContextCompat.checkSelfPermission(ac, perm) == -1) {
                return false;

            }

        }
        return true;
    }

    public static void RequestPermissions(Activity ac, String perm, int requestCode) {
        // Asks for one permission. The answer comes back later through the activity's
        // onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(ac, new String[]{perm}, requestCode);

    }

    public static JSONObject GetCompanyUser(Activity activity) {
        JSONObject company_user = null;
        try {

            // With no stored user the default "" cannot be parsed, so the method returns null
            // rather than an empty object.
            company_user = new JSONObject(Prefs_generico.getPref(activity, "COMPANY_USER", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return company_user;
    }
    public static Boolean CheckIfCompanyUser(Activity activity){
        Boolean exist=false;
        try{
            // A missing key reads as "0", so false means no stored user. A stored value that is
            // exactly "0" also counts as absent.
            if(!Prefs_generico.getPref(activity,"COMPANY_USER","0").equalsIgnoreCase("0")){
                exist=true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }


        return exist;
    }
    /**
     * Walks the tree depth-first. A ViewGroup passes the call on to each child, and a TextView
     * leaf, which includes EditText and Button, gets a Lato face. Both typefaces are loaded from
     * assets on every call, recursive ones included. If an asset is missing, that call prints the
     * error and leaves its view unchanged.
     */
    public static void overrideFonts(final Context context, final View v) {
        try {
            Typeface lato_font = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
            Typeface lato_font_bold = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {


                // Buttons, subclasses included, get the bold face. Other text keeps its weight:
                // a bold face becomes Lato bold, any other face or none becomes regular.
                if (v instanceof Button) {
                    ((Button) v).setTypeface(lato_font_bold);
                } else {

                    if (((TextView) v).getTypeface() != null) {
                        // Only the exact BOLD style matches. A BOLD_ITALIC face has style 3, not
                        // 1, so it becomes regular Lato.
                        if (((TextView) v).getTypeface().getStyle() == Typeface.BOLD) {
                            ((TextView) v).setTypeface(lato_font_bold);
                        } else {
                            ((TextView) v).setTypeface(lato_font);
                        }

                    } else {
                        ((TextView) v).setTypeface(lato_font);
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static String GetUserTokenIFLogin(Context context){

            // Returns null when no token is stored; MainActivity uses that null to choose between
            // auto-login and showing the scan button.
            return Prefs_generico.getPref(context, "COMPANY_USER_TOKEN",null);


    }

}
