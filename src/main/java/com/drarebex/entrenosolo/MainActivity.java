/*
 * Login screen for company users, entered by typed code or after a QR scan. On create it starts a
 * Login task right away if a session token is stored, and otherwise shows the scan button. Login
 * posts the code, the Firebase push token and any stored session token to
 * company_users/login.json. A success stores the session in Prefs_generico and moves on to
 * ShowVideo with the returned courses, or to MenuDrawer when there are none. Behind the form, a
 * three-page looping pager drives a Ken Burns image background, and a splash layer is hidden about
 * a second after start.
 */
package com.drarebex.entrenosolo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.drarebex.entrenosolo.Camera.ShowVideo;
import com.drarebex.entrenosolo.CompanyUsers.MenuDrawer;
import com.drarebex.entrenosolo.CompanyUsers.ReadQrScanner;
import com.drarebex.entrenosolo.Extras.ToastCustom;
import com.drarebex.entrenosolo.KernsView.KenBurnsView;
import com.drarebex.entrenosolo.KernsView.LoopViewPager;
import com.drarebex.entrenosolo.Utils.Codes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private Button button;
    /**
     * Set from the stored token by CheckIfUserLogin (null when absent) and overwritten by the task
     * with "" as default; only the null check in CheckIfUserLogin decides anything.
     */
    private String token=null;
    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        button=(Button) findViewById(R.id.button);
        initializeKenBurnsView();
        code=(EditText) findViewById(R.id.code);
        // Must run after code is assigned: execute() calls onPreExecute at once on this thread,
        // and that reads the code field.
        CheckIfUserLogin();

        InitAnimationTopBottom();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three characters are enough to start a login. Login uses the typed text when no
                // code is stored; otherwise it sends the stored code.
                if(code.getText().length()>2) {
                    Login lo = new Login();
                    lo.execute();
                }else{
                    code.setError(getResources().getString(R.string.REQUIRED));
                }

            }
        });



            // Leaves this screen for good: GotoPublicCourses finishes the activity.
            findViewById(R.id.btn_cursos_publicos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GotoPublicCourses();
                }
            });

            findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        Intent intent=new Intent(MainActivity.this,ReadQrScanner.class);
                        // The result code is ignored; any return from the scanner reaches
                        // onActivityResult.
                        startActivityForResult(intent,Codes.CODE_START_ACTIVITY_RESULT_READ_QR_SCANNER);


                }
            });




        // Runs last so that every view in the content tree gets the Lato faces.
        Global.overrideFonts(this,findViewById(android.R.id.content));

    }
    /**
     * When a token exists, the login runs with an empty text field; onPreExecute then sends the
     * stored COMPANY_USER_CODE instead of the typed text.
     */
    private void CheckIfUserLogin(){
        token=Global.GetUserTokenIFLogin(this);
        if(token!=null){
            Login lo = new Login();
            lo.execute();
        }else{
            findViewById(R.id.btn_scan).setVisibility(View.VISIBLE);

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The return from ReadQrScanner means the stored token is checked again.
        if(requestCode==Codes.CODE_START_ACTIVITY_RESULT_MENU_DRAWER) {
            // Returning from the drawer request code closes this screen as well.
            finish();
        }else if(requestCode==Codes.CODE_START_ACTIVITY_RESULT_READ_QR_SCANNER){
            CheckIfUserLogin();
        }
    }

    private void InitAnimationTopBottom(){
        // The total time is 1000 ms, shorter than the 2000 ms interval, so the empty onTick
        // matters little and onFinish hides the splash about one second after onCreate.
        new CountDownTimer(1000,2000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                findViewById(R.id.linear_splash).setVisibility(View.INVISIBLE);

            }
        }.start();
    }
    private void GotoShowVideo(JSONArray courses){
        Intent i=new Intent(MainActivity.this,ShowVideo.class);
        // The course list travels as its JSON string under the "courses" extra. finish() keeps
        // Back from returning to the login form.
        i.putExtra("courses",courses.toString());
        startActivity(i);
        finish();
    }
    private void GotoPublicCourses(){
        Intent i=new Intent(MainActivity.this,MenuDrawer.class);

        startActivity(i);
        finish();

    }


    private void initializeKenBurnsView() {



        final KenBurnsView kenBurnsView = (KenBurnsView) findViewById(R.id.ken_burns_view);

        // Image order matches pager page indexes 0 to 2, which onPageSelected passes to
        // forceSelected.
        Integer[] IMAGES_RESOURCE = {
                R.drawable.login_2,
                R.drawable.login_1,
                R.drawable.login_3};


        List<Integer> resourceIDs = Arrays.asList(IMAGES_RESOURCE);


        kenBurnsView.initResourceIDs(resourceIDs);

        LoopViewPager.LoopViewPagerListener listener = new LoopViewPager.LoopViewPagerListener() {
            @Override
            public View OnInstantiateItem(int page) {
                // Pages are empty text views; the pager only supplies swipe positions to the
                // background.
                TextView counterText = new TextView(getApplicationContext());
                return counterText;
            }

            @Override
            public void onPageScroll(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                kenBurnsView.forceSelected(position);

            }

            @Override
            public void onPageScrollChanged(int page) {

            }
        };

        // The page count of 3 must match the number of images, because each selected page index is
        // used to pick an image.
        LoopViewPager loopViewPager = new LoopViewPager(this, 3, listener);

        // This is the same view id as kenBurnsView, so the pager is added as a child of the Ken
        // Burns view and sits over its images.
        FrameLayout viewPagerFrame = (FrameLayout) findViewById(R.id.ken_burns_view);


        viewPagerFrame.addView(loopViewPager);

        kenBurnsView.setPager(loopViewPager);



    }


    /**
     * Runs one login round trip: onPreExecute checks the network and chooses the code,
     * doInBackground posts it, and onPostExecute stores the session and navigates, or reports the
     * error.
     */
    private class Login extends AsyncTask<String, String, JSONObject> {
        String code_string="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Boolean internet= Global.HaveInternetConect(MainActivity.this);
            if(!internet){
                Global.CrearDialogoInternet(MainActivity.this);
                System.gc();
                // A task cancelled here gets onCancelled instead of onPostExecute, so the internet
                // dialog is the only feedback and the loading view is never shown.
                cancel(true);
            }else {
                // Typed text is used only while no code is stored. Typing "ABC" with nothing
                // stored sends "ABC". With "X12" stored, "X12" is sent whatever is typed. On
                // auto-login with nothing stored, the default "0" is sent.
                if((code.getText().length()>2)&&(Prefs_generico.getPref(MainActivity.this,"COMPANY_USER_CODE","0").equalsIgnoreCase("0"))){
                    code_string=code.getText().toString();
                }else{
                    code_string=Prefs_generico.getPref(MainActivity.this,"COMPANY_USER_CODE","0");
                }

                // Shown here and always hidden again in onPostExecute's finally block.
                Global.startAnim(findViewById(R.id.linear_loading));

            }
        }

        @Override
        protected JSONObject doInBackground(String... argumentos) {
            JSONObject json = null;
            try {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("company_user[code]",code_string));
                params.add(new BasicNameValuePair("android","1"));
                // FirebaseInstanceId.getToken() returns null until a push token has been
                // generated.
                params.add(new BasicNameValuePair("company_user[token_push]", FirebaseInstanceId.getInstance().getToken()));
                // Read again with "" as default, and the token is sent only when one is stored, so
                // a first login sends just the code.
                token=Prefs_generico.getPref(MainActivity.this,"COMPANY_USER_TOKEN","");
                if(!token.equalsIgnoreCase("")){
                    params.add(new BasicNameValuePair("company_user[token]", token));
                }
                json = Global.PostJsonResquest(getResources().getString(R.string.URL) + "company_users/login.json",params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            try {

                // -1 stands for a missing reply or one without a "success" field.
                int success=-1;
                if(json!=null){
                    if(json.has("success")){
                        success=json.getInt("success");
                    }

                if(success==1){
                    JSONObject company_user=json.getJSONObject("company_user");
                    // The session is saved before the version check, so it persists even when an
                    // update is required, and the next launch logs in automatically.
                    Prefs_generico.setPref(MainActivity.this,"COMPANY_USER_TOKEN",company_user.getString("token"));
                    Prefs_generico.setPref(MainActivity.this,"COMPANY_USER_CODE",company_user.getString("code"));
                    Prefs_generico.setPref(MainActivity.this, "COMPANY_USER", company_user.toString());
                    // A reply without "current_app" throws here, after the session has been saved,
                    // and lands in the catch block.
                    if(!json.getBoolean("current_app")){

                        // An outdated app stays on this screen; the only way forward offered is
                        // the store link in the dialog.
                        ToastCustom.CreateErrorToast(MainActivity.this,"Version app Update");
                        try{
                            AlertDialog.Builder d=new AlertDialog.Builder(MainActivity.this);
                            d.setMessage(getResources().getString(R.string.UPDATE_APP));
                            d.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    Global.OpenPlayStore(MainActivity.this);


                                }
                            });


                            d.setCancelable(true);
                            d.create();
                            d.show();
                        }catch(Exception e){
                            e.printStackTrace();
                        }




                    }else {
                        // A reply without "courses" also throws into the catch block.
                        if(json.getJSONArray("courses").length()>0){
                            GotoShowVideo(json.getJSONArray("courses"));
                        }else{
                            ToastCustom.CreateSuccessToast(MainActivity.this,getResources().getString(R.string.MESSAGE_NO_FOUND_VIDEO));
                            // Total time 1000 ms, so the public courses screen opens about a
                            // second after the toast.
                            new CountDownTimer(1000,3000) {
                                @Override
                                public void onTick(long l) {

                                }

                                @Override
                                public void onFinish() {

                                    GotoPublicCourses();
                                }
                            }.start();

                        }
                    }
                }else{

                    // Code 2 ends the stored session and brings the scan button back; the server
                    // message is still shown below. Any other value, such as 0, only shows the
                    // message.
                    if(success==2){
                       Global.LogoutCompanyUser(MainActivity.this);
                        findViewById(R.id.btn_scan).setVisibility(View.VISIBLE);
                    }

                    // A missing "message" throws into the catch block.
                    ToastCustom.CreateErrorToast(MainActivity.this,json.getString("message"));
                }}else{
                    // A null reply covers every failure of PostJsonResquest, including a lost
                    // connection and a body that is not JSON.
                    ToastCustom.CreateErrorToast(MainActivity.this,getResources().getString(R.string.MESSAGE_NO_RESPONSE));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Runs after every outcome, exceptions included, and also just before a navigation
                // that finishes the activity.
                Global.stopAnim(findViewById(R.id.linear_loading));
            }

        }

    }
}
