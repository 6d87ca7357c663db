/*
 * Robolectric tests of the public course flow against the shared CourseServer. They cover opening
 * the list from MainActivity into MenuDrawer, opening a course's details and confirming the
 * enrolment. The outcomes checked are for a new user who signs up, a user with a stored session,
 * and a stored session the server refuses. Robolectric only records started activities, so each
 * one is rebuilt from the intent AwaitStarted returns. StoreSession, OpenCourse3 and Confirm are
 * the shared steps.
 */
package com.drarebex.entrenosolo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarebex.entrenosolo.CompanyUsers.MenuDrawer;
import com.drarebex.entrenosolo.CompanyUsers.PublicCoursesDetails;
import com.drarebex.entrenosolo.CompanyUsers.SignUp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublicCoursesTest extends ServerTest {

    @Test
    public void listedCourseIsTakenByANewUserWhoSignsUp() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_cursos_publicos).performClick();
        MenuDrawer menu = Robolectric.buildActivity(MenuDrawer.class, AwaitStarted(MenuDrawer.class)).setup().get();
        NavigationView navigation = (NavigationView) menu.findViewById(R.id.navigation_view);
        // No company user is stored yet, so the access-code entry stays hidden.
        assertFalse(navigation.getMenu().findItem(R.id.nav_code_access).isVisible());
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.recycler_view_public_courses);
        // The list loads from the server without blocking, so the test waits until both seed
        // courses are shown.
        Await(() -> list.getChildCount() == 2);
        assertEquals("Atención al cliente", ((TextView) list.getChildAt(0).findViewById(R.id.course_name)).getText().toString());
        assertEquals("Primeros auxilios", ((TextView) list.getChildAt(1).findViewById(R.id.course_name)).getText().toString());
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.image_course);
        // The thumbnail arrives after the row text, so it has its own wait.
        Await(() -> thumb.getDrawable() != null);

        list.getChildAt(0).performClick();
        PublicCoursesDetails details = Robolectric.buildActivity(PublicCoursesDetails.class, AwaitStarted(PublicCoursesDetails.class)).setup().get();
        assertEquals("Atención al cliente", ((TextView) details.findViewById(R.id.course_name)).getText().toString());
        Confirm(details);
        Intent form = AwaitStarted(SignUp.class);
        // Stands in for SignUp's reply: -1 is RESULT_OK, with the same name and email extras that
        // SignUp returns.
        shadowOf(details).receiveResult(form, -1, new Intent().putExtra("name", "Eva Ruiz").putExtra("email", "eva@empresa.demo"));

        Intent restart = AwaitStarted(MainActivity.class);
        // The restart clears the task, so the details and menu screens are not left behind
        // MainActivity.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The new user's code is read from the prefs, then looked up on the server to check the
        // stored name and that course id 2, the first listed, was enrolled.
        String code = Prefs_generico.getPref(details, "COMPANY_USER_CODE", "");
        assertEquals("Eva Ruiz", server.user(code).getString("name"));
        assertEquals("[2]", server.user(code).getJSONArray("courses").toString());
    }

    @Test
    public void sessionUserTakesACourseAndSeesTheAccessCode() throws Exception {
        // A token the server accepts for LUIS2026, stored with the company user so the access-code
        // entry is shown.
        StoreSession("token-luis-2026");
        MenuDrawer menu = Robolectric.setupActivity(MenuDrawer.class);
        NavigationView navigation = (NavigationView) menu.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_code_access, 0);
        // The fragment commit runs later, so pending transactions are run before the code view is
        // read.
        menu.getFragmentManager().executePendingTransactions();
        assertEquals("LUIS2026", ((TextView) menu.findViewById(R.id.codigo)).getText().toString());

        PublicCoursesDetails details = OpenCourse3();
        Confirm(details);
        AwaitStarted(MainActivity.class);
        assertEquals("[3]", server.user("LUIS2026").getJSONArray("courses").toString());
        // Home in the details screen finishes it.
        details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(details.isFinishing());
    }

    @Test
    public void refusedEnrolmentShowsTheServersMessage() throws Exception {
        // A stale token, so the enrolment request is refused.
        StoreSession("an-old-token");
        PublicCoursesDetails details = OpenCourse3();
        Confirm(details);
        Await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Tu sesión ya no es válida", ShadowToast.getTextOfLatestToast());
        // The refused request leaves the user's course list empty on the server.
        assertEquals("[]", server.user("LUIS2026").getJSONArray("courses").toString());
    }

    private static void StoreSession(String token) {
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_TOKEN", token);
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_CODE", "LUIS2026");
        // CheckIfCompanyUser needs this stored user, together with the token and the code.
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER", "{\"id\": 2, \"code\": \"LUIS2026\"}");
    }

    private static PublicCoursesDetails OpenCourse3() {
        // The details screen reads the course from this JSON extra; the empty thumb means no image
        // is loaded.
        Intent intent = new Intent().putExtra("public_course", "{\"id\": 3, \"name\": \"Primeros auxilios\", \"description\": \"-\", \"thumb\": \"\"}");
        return Robolectric.buildActivity(PublicCoursesDetails.class, intent).setup().get();
    }

    /** Taps the take-course button and Ok in the confirm dialog. */
    private static void Confirm(PublicCoursesDetails details) {
        details.findViewById(R.id.btn_get_course).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message first makes sure the Ok tap confirms the enrolment dialog and not
        // some other dialog.
        assertEquals(details.getString(R.string.CONFIRMACION_DE_CURSO), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
