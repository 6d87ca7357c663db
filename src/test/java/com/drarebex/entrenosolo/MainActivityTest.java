/*
 * Robolectric tests of MainActivity's login screen against a local CourseServer set up by
 * ServerTest. They cover the splash and Ken Burns start-up, typed and stored access codes,
 * validation of short codes, codes the server refuses, a forced update and the no-network dialog.
 * Each test builds a fresh activity. Steps that reach the network wait with Await or AwaitStarted
 * instead of idling the looper. Login is the shared path: it types a code, taps the button, checks
 * that the loading overlay appears, and waits until it is hidden again.
 */
package com.drarebex.entrenosolo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarebex.entrenosolo.Camera.ShowVideo;
import com.drarebex.entrenosolo.CompanyUsers.MenuDrawer;
import com.drarebex.entrenosolo.KernsView.KenBurnsView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import courseserver.CourseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ServerTest {

    @Test
    public void opensWithSplashKenBurnsAndScanButton() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_scan).getVisibility());
        Typeface font = ((Button) activity.findViewById(R.id.button)).getTypeface();
        // Fonts are checked by the family name the legacy typeface shadow records for the typeface
        // the button ended up with.
        assertEquals("fonts/Lato-Bold.ttf", ((ShadowLegacyTypeface) Shadow.extract(font)).getFontDescription().getFamilyName());
        // a regular text field keeps a regular face
        Typeface field = ((EditText) activity.findViewById(R.id.code)).getTypeface();
        assertEquals("fonts/Lato-Regular.ttf", ((ShadowLegacyTypeface) Shadow.extract(field)).getFontDescription().getFamilyName());

        // Robolectric's clock only moves when told to, so one second of idling is what fires the
        // splash timer; the splash is expected to become INVISIBLE, not GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());

        KenBurnsView kenBurns = (KenBurnsView) activity.findViewById(R.id.ken_burns_view);
        // Child 0 is the ImageView that KenBurnsView adds in its constructor; child 1 is the pager
        // placed after it.
        ImageView image = (ImageView) kenBurns.getChildAt(0);
        ViewPager pager = (ViewPager) kenBurns.getChildAt(1);
        // initResourceIDs shows entry 0 of the list, so the activity's image list begins with
        // login_2.
        assertEquals(R.drawable.login_2, shadowOf(image.getDrawable()).getCreatedFromResId());
        // a swipe to the next page shows that page's image
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // A page change changes the image only if the activity forwards it to forceSelected, which
        // is what this checks.
        assertEquals(R.drawable.login_1, shadowOf(image.getDrawable()).getCreatedFromResId());
        // and the view moves the pager on by itself, image and page together
        int page = pager.getCurrentItem();
        // The first advance was posted at setup for 6000 ms. After the earlier 1 s plus these 6 s
        // the clock is at 7 s, past that advance and short of the next one at 12 s, so exactly one
        // step is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(page + 1, pager.getCurrentItem());
        // The automatic step must also change the image, not just the page.
        assertEquals(R.drawable.login_3, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void typedCodeOfUserWithVideosStartsTheirVideos() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Login(activity, "ANA2026");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowVideo.class.getName(), next.getComponent().getClassName());
        // The video screen gets the user's courses as a JSON array string; this seed user has two.
        assertEquals(2, new JSONArray(next.getStringExtra("courses")).length());
        // A successful login stores the token returned by the server.
        assertEquals("token-ana-2026", Global.GetUserTokenIFLogin(activity));
        // The login screen finishes itself so Back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedCodeOfUserWithoutVideosShowsToastThenMenu() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Login(activity, "LUIS2026");
        // A user with no videos gets a toast instead of the video screen.
        assertEquals(activity.getString(R.string.MESSAGE_NO_FOUND_VIDEO), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The menu opens only after a further second, on a timer.
        assertEquals(MenuDrawer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortCodeIsRequiredAndNotSent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText code = (EditText) activity.findViewById(R.id.code);
        // Two characters are rejected on the device. The loading overlay never appears, so no
        // request is sent.
        code.setText("AB");
        activity.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.REQUIRED), code.getError().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_loading).getVisibility());
    }

    @Test
    public void storedSessionLogsInAtLaunch() throws Exception {
        // A stored token and code make the activity log in on its own at launch, with the scan
        // button hidden.
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_TOKEN", "token-ana-2026");
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_CODE", "ANA2026");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_scan).getVisibility());
        AwaitStarted(ShowVideo.class);
    }

    @Test
    public void refusedStoredSessionIsClearedAndScanShown() throws Exception {
        // A token the server does not accept, paired with a valid code.
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_TOKEN", "an-old-token");
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_CODE", "ANA2026");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Await(() -> activity.findViewById(R.id.btn_scan).getVisibility() == View.VISIBLE);
        assertNull(Global.GetUserTokenIFLogin(activity));
        // Reading with the default "0" accepts both a removed code and one reset to "0".
        assertEquals("0", Prefs_generico.getPref(activity, "COMPANY_USER_CODE", "0"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownCodeShowsTheServersMessage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Login(activity, "NOBODY99");
        // The toast shows the server's own message text, not a string resource.
        assertEquals("Código de acceso no válido", ShadowToast.getTextOfLatestToast());
        assertNull(Global.GetUserTokenIFLogin(activity));
    }

    @Test
    public void outdatedAppAsksForTheUpdateInTheStore() throws Exception {
        server.stop();
        // The server is restarted with android_version set to 2 in its seed, so the login reply
        // asks for an update.
        server = CourseServer.start(Port(), CourseServer.ReadSeed(CourseServer.SEED).put("android_version", 2));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Login(activity, "ANA2026");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before the started intent is read.
        NextFrame();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.drarebex.entrenosolo", store.getDataString());
        // The token is still stored even though the update is requested.
        assertEquals("token-ana-2026", Global.GetUserTokenIFLogin(activity));
    }

    @Test
    public void withoutNetworkLoginOffersWifiSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no active network the app stops before sending any request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.code)).setText("ANA2026");
        activity.findViewById(R.id.button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NextFrame();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The overlay is never left showing when the request is not sent.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_loading).getVisibility());
    }

    private static void Login(MainActivity activity, String code) throws Exception {
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        // Clears earlier toasts so later checks of the latest toast see only this login's.
        ShadowToast.reset();
        activity.findViewById(R.id.button).performClick();
        // The overlay must appear right after the tap, which shows the request started; the wait
        // below then covers the round trip.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_loading).getVisibility());
        Await(() -> activity.findViewById(R.id.linear_loading).getVisibility() == View.INVISIBLE);
    }
}
