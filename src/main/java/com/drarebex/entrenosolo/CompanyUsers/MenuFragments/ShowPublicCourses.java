/*
 * Lists the public company courses in a RecyclerView. onCreateView inflates the layout and gives
 * the list a vertical LinearLayoutManager. onViewCreated then starts GetPublicCourses, so the list
 * exists before any result arrives. That task checks connectivity and starts a loading animation
 * on the UI thread, then fetches the JSON in the background. In onPostExecute it sets a
 * PublicCourses adapter, logs the company user out, or shows an error toast, and it stops the
 * animation on every onPostExecute path.
 */
package com.drarebex.entrenosolo.CompanyUsers.MenuFragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarebex.entrenosolo.Adapters.PublicCourses;
import com.drarebex.entrenosolo.Extras.ToastCustom;
import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowPublicCourses extends Fragment {

    private RecyclerView recycler_view_public_courses;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * getActivity() returns null while the fragment is being constructed, so this starts null;
     * GetPublicCourses.onPreExecute fills it once the fragment is attached.
     */
    private Activity activity = getActivity();

    public static ShowPublicCourses newInstance(String param1, String param2) {
        ShowPublicCourses fragment = new ShowPublicCourses();
        return fragment;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SetRecyclerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_show_public_courses, container, false);

        recycler_view_public_courses = (RecyclerView) view.findViewById(R.id.recycler_view_public_courses);
        // The RecyclerView's own size does not change with its adapter contents, which lets it
        // skip a full layout pass when items change.
        recycler_view_public_courses.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recycler_view_public_courses.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private OnFragmentInteractionListener mListener;

    private void SetRecyclerAdapter() {

        GetPublicCourses getPublicCoursesTask = new GetPublicCourses();
        getPublicCoursesTask.execute();
    }

    private class GetPublicCourses extends AsyncTask<String, String, JSONObject> {

        String code_string = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(activity == null){ activity = getActivity();}

            Boolean internet = Global.HaveInternetConect(activity);

            // With no connection a dialog is shown and the task is cancelled before
            // doInBackground. onPostExecute then never runs, and the animation, which was not
            // started, needs no stopping.
            if (!internet) {
                Global.CrearDialogoInternet(activity);
                System.gc();
                cancel(true);
            } else {
                Global.startAnim(activity.findViewById(R.id.linear_loading));
            }
        }

        @Override
        protected JSONObject doInBackground(String... argumentos) {
            JSONObject json = null;

            try {

                // getResources() throws if the fragment has been detached by now; the catch turns
                // that, and any network or parse failure, into a null result.
                json = Global.GetJsonResquest(getResources().getString(R.string.URL) + "company_courses/get_public_courses.json");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
                Log.e("json", String.valueOf(json));
                if (json != null) {

                    // A reply without "success" keeps -1 and falls to the last branch, which reads
                    // "message".
                    int success = -1;
                    if (json.has("success")) {
                        success = json.getInt("success");
                    }

                    if (success == 1) {

                        JSONArray company_courses = json.getJSONArray("company_courses");

                        // An empty array sets no adapter, so the list stays blank with no message.
                        if (company_courses.length() > 0) {
                            PublicCourses adapter = new PublicCourses(company_courses, activity);
                            recycler_view_public_courses.setAdapter(adapter);
                        }

                    } else if (success == 2) {
                        // A success value of 2 logs the company user out before the server's
                        // message is shown.
                        Global.LogoutCompanyUser(activity);
                        ToastCustom.CreateErrorToast(activity, json.getString("message"));
                    } else {
                        ToastCustom.CreateErrorToast(activity, json.getString("message"));
                    }
                } else {
                    ToastCustom.CreateErrorToast(activity, activity.getString(R.string.MESSAGE_NO_RESPONSE));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after the adapter or toast, including when reading the JSON threw.
                Global.stopAnim(activity.findViewById(R.id.linear_loading));
            }
        }
    }
}
