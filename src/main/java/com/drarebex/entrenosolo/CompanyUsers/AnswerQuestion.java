/*
 * Shows one multiple-choice question taken from the intent extras, lets the user pick one option
 * and posts the choice to the server. onCreate reads the course JSON, the options array and the
 * video data from the extras, and the stored company user from preferences. CreateAnswerView then
 * builds one row per option. Tapping a row stores that option's "option" value in answer, and the
 * button starts SendReply only once answer is set. After a successful reply the screen closes, and
 * it opens MainActivity first when HaveMoreVideos is true.
 */
package com.drarebex.entrenosolo.CompanyUsers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarebex.entrenosolo.Extras.ToastCustom;
import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.MainActivity;
import com.drarebex.entrenosolo.Prefs_generico;
import com.drarebex.entrenosolo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestion extends AppCompatActivity
{
    private LinearLayout linear_parent_quesiton_options;
    /**
     * Parsed from the "question_options" extra as the last step of the try in onCreate, so any
     * earlier failure leaves it null and no option rows are built.
     */
    private JSONArray question_options;
    private JSONObject company_course;
    private String question_string;
    private TextView question;
    private Button btn_answer_question;
    private static int  VIDEO_CODE=1000;
    private Boolean HaveMoreVideos=false;
    private int position_video=0;
    private String company_course_video_id="";
    private JSONObject obj_company_user=null;
    /**
     * Holds the "option" value of the tapped row. It stays null until a row is tapped, and while
     * null the button only shows an error toast.
     */
    private String answer=null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_question);
        btn_answer_question = (Button)findViewById(R.id.btn_answer_question);
        question=(TextView)findViewById(R.id.question);
        linear_parent_quesiton_options =(LinearLayout)findViewById(R.id.linear_parent_quesiton_options);
        // All reads share one try, so a single failure skips every later step. For example, a
        // course JSON without "question" leaves the text empty, obj_company_user null and no
        // options shown.
        try
        {
            Bundle extras=getIntent().getExtras();
            company_course=new JSONObject(extras.getString("company_course"));
            question_string=company_course.getString("question");
            HaveMoreVideos=extras.getBoolean("HaveMoreVideos");
            // Bundle.getInt returns 0 when the key is absent.
            position_video=extras.getInt("postion_video");
            company_course_video_id=extras.getString("company_course_video_id");
            question.setText(question_string);
            // With no stored user the default is the empty string, and new JSONObject("") throws.
            // That skips the options line below, so no rows appear.
            obj_company_user=new JSONObject(Prefs_generico.getPref(AnswerQuestion.this,"COMPANY_USER",""));
            question_options=new JSONArray(extras.getString("question_options"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        btn_answer_question.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(answer!=null)
                {
                    SendReply sendReply=new SendReply();
                    sendReply.execute();
                }
                else
                {
                    ToastCustom.CreateErrorToast(AnswerQuestion.this,getString(R.string.REQUIRED));
                }

            }
        });
        CreateAnswerView();
        Global.overrideFonts(this,findViewById(android.R.id.content));
    }

    /**
     * Inflates template_for_question_option once per element of question_options, labels it and
     * appends it to the options container in array order.
     */
    private void CreateAnswerView()
    {
        if(question_options!=null)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try
            {
                for(int i=0;i<question_options.length();i++)
                {
                    View vi;
                    vi = inflater.inflate(R.layout.template_for_question_option,null);
                    final JSONObject obj =question_options.getJSONObject(i);
                    LinearLayout linear_parent=(LinearLayout)vi.findViewById(R.id.parent_child);
                    LinearLayout layout=(LinearLayout)vi.findViewById(R.id.linear_selectable);
                    // the view id holds the option index for the click handler
                    linear_parent.setId(i);
                    linear_parent.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                // Paints every direct child of the options container white before
                                // the tapped view is colored.
                                ResetBackcground();
                                JSONObject obj =question_options.getJSONObject(view.getId());
                                view.setBackgroundColor(getResources().getColor(R.color.BLACK_20));
                                answer=obj.getString("option");
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    TextView name=(TextView)vi.findViewById(R.id.option_name);
                    // The label joins both fields with a space: option "A" and answer "Paris" show
                    // "A Paris". Only "option" is later sent as the reply.
                    name.setText(obj.getString("option")+" "+obj.getString("answer"));
                    linear_parent_quesiton_options.addView(vi);
                }


            } catch (Exception e)
            {
                // A bad element stops the loop here, so rows built before it stay on screen and
                // later ones are missing.
                e.printStackTrace();
            }
        }
        else
        {
            Log.e("entro","ES NULL");
        }

    }
    private void ResetBackcground()
    {
        for(int i=0;i< linear_parent_quesiton_options.getChildCount();i++)
        {
            View vi=linear_parent_quesiton_options.getChildAt(i);
            vi.setBackgroundColor(getResources().getColor(R.color.WHITE_00));
        }
    }

    /**
     * Sends the selected option in the background and handles the server's JSON reply on the UI
     * thread.
     */
    private class SendReply extends AsyncTask<String, String, JSONObject>
    {
        String veri_token="";
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Boolean internet = Global.HaveInternetConect(AnswerQuestion.this);
            // When offline, cancel(true) in onPreExecute makes AsyncTask call onCancelled instead
            // of onPostExecute. Nothing was started or disabled on this path, so nothing needs
            // restoring.
            if (!internet)
            {
                Global.CrearDialogoInternet(AnswerQuestion.this);
                System.gc();
                this.cancel(true);
            }
            else
            {
                Global.startAnim(findViewById(R.id.linear_loading));
                // Disabled so that the same answer cannot be posted twice while a request is in
                // flight. The finally block in onPostExecute enables it again.
                btn_answer_question.setEnabled(false);
                veri_token=Prefs_generico.getPref(AnswerQuestion.this,"COMPANY_USER_TOKEN","");
            }
        }

        @Override
        protected JSONObject doInBackground(String... argumentos)
        {
            JSONObject json = null;
            try
            {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("reply", answer));
                params.add(new BasicNameValuePair("verification_token", veri_token));
                params.add(new BasicNameValuePair("course_video[id]", company_course_video_id));
                // This throws if obj_company_user is null. json then stays null and onPostExecute
                // shows the no-reply message.
                params.add(new BasicNameValuePair("company_user[id]",obj_company_user.getString("id")));
                json = Global.PostJsonResquest(getResources().getString(R.string.URL) + "company_course_question_answer/reply_video.json", params);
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
                if (json != null)
                {

                    if (json.has("success"))
                    {
                        // A "success" other than 1 shows the server's "message". A reply with no
                        // "success" key only gets logged.
                        if (json.getInt("success") == 1)
                        {
                            if(HaveMoreVideos)
                            {
                                Intent i=new Intent(AnswerQuestion.this, MainActivity.class);
                                startActivity(i);
                            }

                            // Runs on every success, so without more videos the screen simply
                            // closes.
                            finish();
                        }
                        else
                        {
                            ToastCustom.CreateErrorToast(AnswerQuestion.this,json.getString("message"));
                        }
                    }
                   Log.e("JSON",json.toString());
                }
                else
                {
                    ToastCustom.CreateErrorToast(AnswerQuestion.this,getString(R.string.MESSAGE_NO_RESPONSE));
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // This sits in finally so the loading overlay is hidden, and the answer can be
                // sent again, on every outcome, including a null response.
                Global.stopAnim(findViewById(R.id.linear_loading));
                btn_answer_question.setEnabled(true);
            }
        }
    }
}
