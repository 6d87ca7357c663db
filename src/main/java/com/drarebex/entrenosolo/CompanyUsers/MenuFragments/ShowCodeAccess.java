/*
 * Shows the company user's access code: onCreateView inflates the layout, fills the codigo text
 * view from the "code" field of GetCompanyUser's result, then applies the app fonts to the whole
 * view.
 */
package com.drarebex.entrenosolo.CompanyUsers.MenuFragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.R;

public class ShowCodeAccess extends Fragment {

    private Activity activity = getActivity();

    public static ShowCodeAccess newInstance(String param1, String param2) {
        ShowCodeAccess fragment = new ShowCodeAccess();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_code_access, container, false);

        TextView codigo = (TextView) view.findViewById(R.id.codigo);
        // If GetCompanyUser fails or its result has no "code" key, the exception is only printed
        // and the text view keeps whatever the layout set.
        try {
            codigo.setText(Global.GetCompanyUser(getActivity()).getString("code"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the text is set and covers the whole inflated tree.
        Global.overrideFonts(getActivity(), view);

        return view;
    }
}
