/*
 * Covers ShowVideo and AnswerQuestion against the CourseServer. The login reply starts ShowVideo,
 * whose MediaPlayer the test drives through fake surface callbacks and the paused looper clock.
 * The video's end starts AnswerQuestion, the chosen reply is stored on the server, and a later
 * login lists only unanswered videos. Every player reports a 60 s length, so seek and end times
 * are fixed numbers. ONE_VIDEO and OneQuestion build the extras that the two activities read,
 * without logging in.
 */
package com.drarebex.entrenosolo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarebex.entrenosolo.Camera.ShowVideo;
import com.drarebex.entrenosolo.CompanyUsers.AnswerQuestion;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoAndQuestionTest extends ServerTest {

    /**
     * One video entry in the shape that the server's Login reply gives for each unanswered video.
     */
    private static final String ONE_VIDEO = "[{\"company_course_video_id\": 11, \"video\": \"http://127.0.0.1/v.mp4\", "
            + "\"question\": \"¿Pregunta?\", \"question_options\": [{\"option\": \"A\", \"answer\": \"Sí\"}]}]";

    @Before
    public void oneMinuteVideos() {
        // MediaInfo(60000, 0) is a 60000 ms length with no preparation delay, so preparing ends as
        // soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void watchedVideosQuestionIsAnsweredAndOnlyTheOtherVideoRemains() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.code)).setText("ANA2026");
        // The server's reply to this login is what starts ShowVideo.
        main.findViewById(R.id.button).performClick();
        ShowVideo show = Robolectric.buildActivity(ShowVideo.class, AwaitStarted(ShowVideo.class)).setup().get();
        MediaPlayer player = Play(show);
        assertTrue(player.isPlaying());

        SeekBar seek = (SeekBar) show.findViewById(R.id.seek_bar);
        // Progress 500 from the user must land at 30000 ms, so the bar has to span 1000 steps over
        // the 60000 ms length.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        NextFrame();
        assertEquals(30000, player.getCurrentPosition());
        // Back while the video plays does not close the screen.
        show.onBackPressed();
        assertFalse(show.isFinishing());

        // The remaining 30 s play out on the clock, and the end opens AnswerQuestion and finishes
        // ShowVideo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AnswerQuestion answer = Robolectric.buildActivity(AnswerQuestion.class, AwaitStarted(AnswerQuestion.class)).setup().get();
        assertTrue(show.isFinishing());
        assertEquals("¿Qué se usa siempre en la zona de máquinas?", ((TextView) answer.findViewById(R.id.question)).getText().toString());
        ViewGroup options = (ViewGroup) answer.findViewById(R.id.linear_parent_quesiton_options);
        assertEquals(2, options.getChildCount());
        assertEquals("A Casco y gafas", ((TextView) options.getChildAt(0).findViewById(R.id.option_name)).getText().toString());
        // Clicking the second option and then the first leaves only the first one highlighted, so
        // only one option is ever selected.
        options.getChildAt(1).performClick();
        options.getChildAt(0).performClick();
        assertEquals(answer.getResources().getColor(R.color.BLACK_20), ((ColorDrawable) options.getChildAt(0).getBackground()).getColor());
        assertEquals(answer.getResources().getColor(R.color.WHITE_00), ((ColorDrawable) options.getChildAt(1).getBackground()).getColor());

        answer.findViewById(R.id.btn_answer_question).performClick();
        AwaitStarted(MainActivity.class);
        assertTrue(answer.isFinishing());
        // The server keeps the chosen option under the video's id.
        assertEquals("A", server.user("ANA2026").getJSONObject("replies").getString("11"));
        // A fresh MainActivity logs in again, and Login leaves out the videos already answered, so
        // only video 12 is left.
        Robolectric.setupActivity(MainActivity.class);
        JSONArray left = new JSONArray(AwaitStarted(ShowVideo.class).getStringExtra("courses"));
        assertEquals(1, left.length());
        assertEquals(12, left.getJSONObject(0).getInt("company_course_video_id"));
    }

    @Test
    public void controllerPausesAndResumesThePlayerAndTheEndStillOpensTheQuestion() throws Exception {
        // Built straight from ONE_VIDEO, so no login happens in this test.
        ShowVideo show = Robolectric.buildActivity(ShowVideo.class, new Intent().putExtra("courses", ONE_VIDEO)).setup().get();
        MediaPlayer player = Play(show);
        View playPause = show.findViewById(R.id.btn_play_pause);
        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        playPause.performClick();
        assertTrue(player.isPlaying());
        // Sixty seconds still reach the end, because no clock time passed while the player was
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("¿Pregunta?", AwaitStarted(AnswerQuestion.class).getStringExtra("question"));
        assertTrue(show.isFinishing());
    }

    @Test
    public void leavingWhileTheVideoIsStillPreparingAndComingBackPlaysIt() {
        ActivityController<ShowVideo> controller = Robolectric.buildActivity(ShowVideo.class, new Intent().putExtra("courses", ONE_VIDEO)).setup();
        MediaPlayer player = CreateSurface(controller.get());
        // a device throws when a player that is still preparing is paused
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.pause().stop();
        // Lets the posted preparation finish while the activity is stopped; after coming back, the
        // player still has to start.
        NextFrame();
        controller.restart().resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void sendingWithoutAChosenOptionIsRefused() {
        AnswerQuestion answer = Robolectric.buildActivity(AnswerQuestion.class, OneQuestion()).setup().get();
        answer.findViewById(R.id.btn_answer_question).performClick();
        assertEquals(answer.getString(R.string.REQUIRED), ShadowToast.getTextOfLatestToast());
        // Loading stays hidden, showing that no request went out.
        assertEquals(View.INVISIBLE, answer.findViewById(R.id.linear_loading).getVisibility());
    }

    @Test
    public void refusedReplyShowsTheServersMessageAndCanBeSentAgain() throws Exception {
        // A stored session for user id 1 whose token the server rejects, so Reply refuses it with
        // code 2 and its message.
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER", "{\"id\": 1}");
        Prefs_generico.setPref(RuntimeApp(), "COMPANY_USER_TOKEN", "an-old-token");
        AnswerQuestion answer = Robolectric.buildActivity(AnswerQuestion.class, OneQuestion().putExtra("company_course_video_id", "11")).setup().get();
        ((ViewGroup) answer.findViewById(R.id.linear_parent_quesiton_options)).getChildAt(0).performClick();
        View send = answer.findViewById(R.id.btn_answer_question);
        send.performClick();
        Await(() -> answer.findViewById(R.id.linear_loading).getVisibility() == View.INVISIBLE);
        assertEquals("Tu sesión ya no es válida", ShadowToast.getTextOfLatestToast());
        // The button is enabled again so that the reply can be sent once more.
        assertTrue(send.isEnabled());
        assertFalse(answer.isFinishing());
    }

    @Test
    public void previewFrameIsTheOneAtTenMilliseconds() throws Throwable {
        DataSource video = DataSource.toDataSource("/videos/a.mp4", new HashMap<>());
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Frame times are in microseconds, so 10000 is 10 ms; only that frame is 4 wide, which
        // proves which time was asked for.
        ShadowMediaMetadataRetriever.addFrame(video, 10000, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        assertEquals(4, ShowVideo.GenerarPreviewVideo("/videos/a.mp4").getWidth());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/videos/none.mp4", new HashMap<>()), new IllegalArgumentException("no such file"));
        Throwable failure = assertThrows(Throwable.class, () -> ShowVideo.GenerarPreviewVideo("/videos/none.mp4"));
        // Checks only the end of the message, so the test passes whether the failure comes through
        // as is or wrapped.
        assertTrue(failure.getMessage().endsWith("no such file"));
    }

    /** The surface comes up, as the device makes it, and the player gets ready and plays. */
    private static MediaPlayer Play(ShowVideo show) {
        MediaPlayer player = CreateSurface(show);
        // One frame lets the preparation, which has no delay, finish and the player start.
        NextFrame();
        return player;
    }

    /** The surface comes up, as the device makes it; the player starts preparing. */
    private static MediaPlayer CreateSurface(ShowVideo show) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) show.findViewById(R.id.video_presentacion)).getFakeSurfaceHolder();
        // Every callback the activity registered gets surfaceCreated, as a device would call them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the private field named player, so renaming that field breaks these helpers.
        return ReflectionHelpers.getField(show, "player");
    }

    /** AnswerQuestion as ShowVideo opens it for the one video. */
    private static Intent OneQuestion() {
        // The substring removes the outer brackets, leaving the single video object as
        // company_course.
        return new Intent().putExtra("company_course", ONE_VIDEO.substring(1, ONE_VIDEO.length() - 1))
                .putExtra("question_options", "[{\"option\": \"A\", \"answer\": \"Sí\"}]");
    }
}
