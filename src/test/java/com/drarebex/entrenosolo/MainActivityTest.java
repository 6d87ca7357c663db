package com.drarebex.entrenosolo;

import android.content.Intent;
import android.view.View;

import com.drarebex.entrenosolo.Camera.ShowVideo;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends ServerTest {

    @Test
    public void typedCodeOfUserWithVideosStartsTheirVideo() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((android.widget.EditText) activity.findViewById(R.id.code)).setText("ANA2026");
        activity.findViewById(R.id.button).performClick();
        Await(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowVideo.class.getName(), next.getComponent().getClassName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_loading).getVisibility());
    }
}
