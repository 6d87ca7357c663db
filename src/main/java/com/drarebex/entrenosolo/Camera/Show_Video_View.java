/*
 * A VideoView that adds nothing but a constructor taking only a context.
 */
package com.drarebex.entrenosolo.Camera;

import android.content.Context;
import android.widget.VideoView;

public class Show_Video_View extends VideoView
{
    public Show_Video_View(Context context)
    {
        super(context);
    }
}
