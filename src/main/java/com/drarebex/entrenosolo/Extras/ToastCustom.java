/*
 * Shows toasts centered vertically, restyling the view that Toast.makeText creates and the
 * platform message TextView inside it. Success toasts get a light blue background and error toasts
 * a red one, both with white text and the shared padding and font size below. When the context is
 * null nothing is shown, and only the success variants log it.
 */
package com.drarebex.entrenosolo.Extras;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.drarebex.entrenosolo.R;

public class ToastCustom {

    /**
     * Passed to setPadding, which takes raw pixels, so the same value gives a smaller inset on
     * denser screens.
     */
    private final static int PADDING = 14;

    /**
     * Passed to setTextSize(float), which reads the value as scaled pixels.
     */
    private final static int FONT_SIZE = 18;


    public static void CreateSuccessToast(Context context, String message){

        if (context != null){
            Toast toast =  Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.getView().setBackgroundColor(context.getResources().getColor(R.color.BLUE_LIGHT));
            // android.R.id.message is the TextView in the default layout that makeText inflates,
            // and the cast relies on that layout.
            TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
            textView.setTextColor(context.getResources().getColor(R.color.WHITE));
            textView.setPadding(PADDING,PADDING,PADDING,PADDING);
            textView.setTextSize(FONT_SIZE);
            toast.show();
        }else{
            Log.e("context","null");
        }

    }


    /**
     * Same styling as the two-argument version, but the duration goes straight to makeText, for
     * example Toast.LENGTH_SHORT instead of the fixed LENGTH_LONG.
     */
    public static void CreateSuccessToast(Context context, String message, int duration){

        if (context != null){
            Toast toast =  Toast.makeText(context, message, duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.getView().setBackgroundColor(context.getResources().getColor(R.color.BLUE_LIGHT));
            TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
            textView.setTextColor(context.getResources().getColor(R.color.WHITE));
            textView.setPadding(PADDING,PADDING,PADDING,PADDING);
            textView.setTextSize(FONT_SIZE);
            toast.show();
        }else{
            Log.e("context","null");
        }

    }


    public static void CreateErrorToast(Context context, String message){

        // A null context returns without showing anything, and unlike the success variants it
        // writes no log.
        if (context != null){

            Toast toast =  Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.getView().setBackgroundColor(context.getResources().getColor(R.color.RED));

            TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);

            textView.setPadding(PADDING,PADDING,PADDING,PADDING);
            textView.setTextSize(FONT_SIZE);
            textView.setTextColor(context.getResources().getColor(R.color.WHITE));
            toast.show();
        }

    }

}
