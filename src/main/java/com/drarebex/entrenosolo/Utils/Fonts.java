/*
 * Loads the project's two fonts from assets. Each static getter builds a new Typeface on every
 * call, and the singleton instance holds no state.
 */
package com.drarebex.entrenosolo.Utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Clase para obtener los typeFaces del proyecto.
 * tipo SingLeTon
 */

public class Fonts {

    private static Fonts ourInstance = new Fonts();

    public static Fonts getInstance() {
        return ourInstance;
    }

    private Fonts() {
    }

    public static Typeface GetLatoRegular(Context context){
        return Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
    }

    public static Typeface GetFontAwesome(Context context){
        return Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }
}
