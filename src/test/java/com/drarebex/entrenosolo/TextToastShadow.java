/*
 * Replaces Toast.makeText so that a text toast carries a real view. ShadowToast.makeText still
 * builds and records the toast, so getTextOfLatestToast keeps working.
 */
package com.drarebex.entrenosolo;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's toast has no view; Android gives a text toast its own view (the text in
 * android.R.id.message) for an app whose target SDK is under 30, as this one's is (25).
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // getTextToastView inflates the platform's text toast layout with the text set, so getView
        // no longer returns null.
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
