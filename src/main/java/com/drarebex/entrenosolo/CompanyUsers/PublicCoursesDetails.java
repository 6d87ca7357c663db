/*
 * Shows a public course's name, image and description from the "public_course" extra and enrolls
 * the user after a confirmation dialog. If the token read in onCreate is the "0" default, SignUp
 * is started for a result, and onActivityResult runs TakeAPublicCourse with the returned name and
 * email. Otherwise the task runs directly with the stored token and user id. On success the task
 * saves the returned company user's token, code and full JSON in preferences, then starts
 * MainActivity as a new task. The token field is read once in onCreate and checked when the dialog
 * is confirmed, so a login made elsewhere during this screen's life is not seen by that check.
 */
package com.drarebex.entrenosolo.CompanyUsers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.firebase.iid.FirebaseInstanceId;
import com.drarebex.entrenosolo.Extras.ToastCustom;
import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.MainActivity;
import com.drarebex.entrenosolo.Prefs_generico;
import com.drarebex.entrenosolo.R;
import com.drarebex.entrenosolo.Utils.Codes;
import com.drarebex.entrenosolo.Utils.Fonts;
import com.drarebex.entrenosolo.Utils.Functions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PublicCoursesDetails extends AppCompatActivity
{
    /**
     * Null when the extras are missing or unparsable. The text setup in onCreate then stops at its
     * first line, and TakeAPublicCourse throws while building its URL, which ends in the
     * no-response toast.
     */
    private JSONObject obj_public_course;
    private CollapsingToolbarLayout collapse=null;
    private String token="";
    /**
     * Set only from the SignUp result. While both this and company_user_email are non-null, every
     * TakeAPublicCourse run in this activity uses the sign-up branch.
     */
    private String  company_user_name=null;
    private String  company_user_email=null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_courses_details);
        obj_public_course=GetCourseJson(getIntent());
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        AQuery aq=new AQuery(this);
        // The "0" default is the marker that PrepareRequestPublicCourse tests to decide between
        // sign-up and direct enrollment.
        token=Prefs_generico.getPref(PublicCoursesDetails.this,"COMPANY_USER_TOKEN","0");
        ImageView course_image=(ImageView)findViewById(R.id.course_image);
        setSupportActionBar(toolbar);
        ActionBar action_bar = getSupportActionBar();
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setHomeAsUpIndicator(getResources().getDrawable(R.mipmap.ic_back_white));
        collapse=(CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        SetupCustomBar();
        // The app bar keeps full width, and its height is computed from the screen width, so the
        // header scales with the device.
        findViewById(R.id.appbar).setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Functions.GetHeight4_3(Functions.GetScreenWidth(this)).intValue()));

        // One shared try means a course without "thumb" also leaves the description and name
        // fields unset.
        try
        {
            collapse.setTitle(obj_public_course.getString("name"));
            // AQuery fetches the image from the "thumb" URL and sets it on course_image.
            aq.id(course_image).image(obj_public_course.getString("thumb"));
            TextView description=(TextView)findViewById(R.id.course_description);
            description.setText(obj_public_course.getString("description"));
            TextView course_name=(TextView)findViewById(R.id.course_name);
            course_name.setText(obj_public_course.getString("name"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Global.overrideFonts(this,findViewById(android.R.id.content));
        // This runs last, so the button works only after the course fields have been filled.
        SetUpParentGetCourse();
    }

    /**
     * Confirming either sends an unsigned user to SignUp or starts enrollment at once. Cancelling
     * or pressing back does nothing.
     */
    private void PrepareRequestPublicCourse()
    {

        try
        {
            AlertDialog.Builder d=new AlertDialog.Builder(PublicCoursesDetails.this);
            d.setMessage(getResources().getString(R.string.CONFIRMACION_DE_CURSO));
            d.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // "0" means no user is signed in yet
                    if(token.equalsIgnoreCase("0"))
                    {
                        Intent i=new Intent(PublicCoursesDetails.this, SignUp.class);
                        // The request code must match the check in onActivityResult, which
                        // enrolls once sign-up returns data.
                        startActivityForResult(i,Codes.CODE_START_ACTIVITY_RESULT_SIGN_UP);
                        
                    }
                    else
                    {
                        TakeAPublicCourse takeCourse = new TakeAPublicCourse();
                        takeCourse.execute();
                    }

                }
            });
            d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            d.setCancelable(true);
            d.create();
            d.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void SetUpParentGetCourse()
    {
        Button btn_get_course=(Button)findViewById(R.id.btn_get_course);
        btn_get_course.setTypeface(Fonts.GetFontAwesome(this));
        // Hides the loading overlay before any request, since TakeAPublicCourse shows it again
        // only while a request runs.
        Global.stopAnim(findViewById(R.id.linear_loading));
        btn_get_course.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PrepareRequestPublicCourse();
            }
        });
    }

    private void SetupCustomBar()
    {
        collapse.setContentScrimColor(getResources().getColor(R.color.THEME_500));
        collapse.setStatusBarScrimColor(getResources().getColor(R.color.WHITE));
        collapse.setCollapsedTitleTextColor(getResources().getColor(R.color.WHITE));
        collapse.setExpandedTitleColor(getResources().getColor(R.color.WHITE));
    }

    /**
     * Returns null when the intent has no extras or the "public_course" string cannot be parsed,
     * and callers must cope with that.
     */
    private static JSONObject GetCourseJson(Intent i)
    {
        JSONObject json=null;
        Bundle extras = i.getExtras();
        if(extras!=null)
        {
            try
            {
                json=new JSONObject(extras.getString("public_course"));

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return json;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    /**
     * Returns true for any item, so every menu event is reported as handled. Only home acts, by
     * closing the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {

            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Enrollment starts whenever SignUp comes back with a data Intent; resultCode is not
        // examined.
        if (requestCode == Codes.CODE_START_ACTIVITY_RESULT_SIGN_UP)
        {
            if (data!= null)
            {
                Bundle extras = data.getExtras();
                // If either extra is absent the field stays null, and TakeAPublicCourse then takes
                // the stored-session branch.
                company_user_name = extras.getString("name");
                company_user_email = extras.getString("email");

                TakeAPublicCourse takeCourse = new TakeAPublicCourse();
                takeCourse.execute();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Posts the enrollment request, either as a new sign-up or for the stored user, and on success
     * saves the returned session and restarts the app at MainActivity.
     */
    private class TakeAPublicCourse extends AsyncTask<String, String,  JSONObject> {
        String code_string="";
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Boolean internet = Global.HaveInternetConect(PublicCoursesDetails.this);
            // When offline, cancelling here makes AsyncTask call onCancelled instead of
            // onPostExecute. The overlay was never shown on this path.
            if (!internet) {
                Global.CrearDialogoInternet(PublicCoursesDetails.this);
                System.gc();
                this.cancel(true);
            } else {
                Global.startAnim(findViewById(R.id.linear_loading));
            }

        }

        @Override
        protected JSONObject doInBackground(String... argumentos)
        {
            JSONObject json = null;

            try
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // a fresh sign-up sends the new user's data, otherwise the stored session is used
                if(company_user_name!=null && company_user_email!=null)
                {
                    params.add(new BasicNameValuePair("company_user[name]", company_user_name));
                    params.add(new BasicNameValuePair("company_user[email]",company_user_email));
                    params.add(new BasicNameValuePair("company_user[token_push_android]",FirebaseInstanceId.getInstance().getToken()));
                }
                else
                {
                    // Re-reads the token with an empty default, overwriting the field's "0" marker
                    // for the rest of this activity.
                    token=Prefs_generico.getPref(PublicCoursesDetails.this,"COMPANY_USER_TOKEN","");
                    JSONObject  company_user=Global.GetCompanyUser(PublicCoursesDetails.this);
                    params.add(new BasicNameValuePair("token",token));
                    // This throws if no company user is stored. json then stays null and
                    // onPostExecute shows the no-reply message.
                    params.add(new BasicNameValuePair("company_user_id",company_user.getString("id")));
                }
                // Sent on both branches.
                params.add(new BasicNameValuePair("android","1"));

                // The course id becomes part of the path: id 42 posts to URL +
                // "company_users/take_public_course/42.json".
                json = Global.PostJsonResquest(getResources().getString(R.string.URL)+"company_users/take_public_course/"+obj_public_course.getString("id")+".json", params);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return json;

        }
        @Override
        protected void onPostExecute(JSONObject json)
        {
            super.onPostExecute(json);
            try
            {
                if (json != null )
                {
                    Log.e("json", json.optString("message"));
                    // Starts at -1, so a reply without "success" takes the error branch. There, a
                    // missing "message" throws and is caught below, so no toast is shown.
                    int success=-1;
                    if(json.has("success"))
                    {
                        success=json.getInt("success");
                    }
                    if (success == 1)
                    {
                        ToastCustom.CreateSuccessToast(PublicCoursesDetails.this,json.getString("message"));
                        JSONObject  company_user=json.getJSONObject("company_user");
                        // These keys are the ones AnswerQuestion reads for its verification token
                        // and user id, and the token also replaces the "0" marker checked on this
                        // screen.
                        Prefs_generico.setPref(PublicCoursesDetails.this, "COMPANY_USER_TOKEN",company_user.getString("token"));
                        Prefs_generico.setPref(PublicCoursesDetails.this,"COMPANY_USER_CODE",company_user.getString("code"));
                        Prefs_generico.setPref(PublicCoursesDetails.this, "COMPANY_USER", company_user.toString());
                        Intent i =new Intent(PublicCoursesDetails.this, MainActivity.class);
                        // CLEAR_TASK with NEW_TASK empties the current task, so back from
                        // MainActivity no longer returns here or to SignUp.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);

                    }
                    else
                    {
                        ToastCustom.CreateErrorToast(PublicCoursesDetails.this,json.getString("message"));
                    }


                }
                else
                {
                    ToastCustom.CreateErrorToast(PublicCoursesDetails.this,getString(R.string.MESSAGE_NO_RESPONSE));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Hides the overlay on every outcome, including a null or malformed response.
                Global.stopAnim(findViewById(R.id.linear_loading));
            }

        }
    }
}
