/*
 * Static helpers for activities: converting dp to pixels, reading the default display's pixel
 * size, forwarding permission checks and requests to Global, and saving a picture of the window as
 * a PNG in an EntrenoSolo folder on external storage. The class keeps no state, and its private
 * constructor prevents instances.
 */
package com.drarebex.entrenosolo.Utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.drarebex.entrenosolo.Global;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screen sizes, permissions and the screenshot of the access code.
 */
public class Functions {

    private Functions() {
    }

    public static int DpToPx(int dp, Activity activity) {
        // The result is truncated, not rounded: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * The height that gives the width a 4:3 shape: a width of 400 gives 300.
     */
    public static Integer GetHeight4_3(int width) {
        // Integer division rounds down, so a width of 401 also gives 300.
        return width * 3 / 4;
    }

    public static int GetScreenWidth(Activity activity) {
        return GetDisplayMetrics(activity).widthPixels;
    }

    public static int GetScreenHeight(Activity activity) {
        return GetDisplayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics GetDisplayMetrics(Activity activity) {
        // Makes a new object on each call, filled by the default display.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static Boolean LoadPermissions(String perm, Activity activity) {
        return Global.LoadPermissions(perm, 0, activity);
    }

    public static void RequestPermissions(Activity activity, String perm, int requestCode) {
        Global.RequestPermissions(activity, perm, requestCode);
    }

    /**
     * Saves a PNG of the activity's screen to external storage. Returns false when it could not
     * be drawn or written.
     */
    public static boolean TakeScreenShot(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView().getRootView();
            // createBitmap throws on a zero width or height, so a window that has not been laid
            // out yet gives a 1×1 image instead.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File folder = new File(Environment.getExternalStorageDirectory(), "EntrenoSolo");
            // The result of mkdirs is ignored. If the folder cannot be made, opening the file
            // throws, and the method returns false.
            folder.mkdirs();
            // The timestamp in the name means each call writes a new file instead of replacing the
            // last one.
            FileOutputStream out = new FileOutputStream(new File(folder, "codigo_" + System.currentTimeMillis() + ".png"));
            // PNG is lossless, so the quality value of 100 has no effect.
            boolean done = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return done;
        } catch (Exception e) {
            // String.valueOf turns a missing exception message into the text "null" for the log.
            Log.e("TakeScreenShot", String.valueOf(e.getMessage()));
            return false;
        }
    }
}
