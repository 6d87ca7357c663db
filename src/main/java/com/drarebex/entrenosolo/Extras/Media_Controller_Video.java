/*
 * A bottom control bar for a video that knows the player only through the nested
 * MediaPlayerControl interface. The constructor inflates the layout, wires the play/pause button
 * and the seek bar, and hides the bar. setMediaPlayer must come before show. show makes the bar
 * visible and starts the refresh runnable, which redraws through UpdateViews until the view is
 * detached. setAnchorView moves the bar into a new parent. Drags on the seek bar are scaled from
 * bar units to milliseconds and become seekTo calls.
 */
package com.drarebex.entrenosolo.Extras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarebex.entrenosolo.R;

import java.util.Locale;

/**
 * Play/pause, seek bar and times for a video, added to the anchor view. It reaches the player only
 * through MediaPlayerControl and refreshes itself every second while shown.
 */
public class Media_Controller_Video extends FrameLayout
{
    /**
     * Times are in milliseconds; getBufferPercentage is read as 0 to 100 when it is scaled onto
     * the seek bar.
     */
    public interface MediaPlayerControl
    {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Delay in milliseconds between two refreshes.
     */
    private static final int REFRESH = 1000;

    /**
     * Stays null until setMediaPlayer; show returns early while it is null, so the refresh loop
     * never starts without a player.
     */
    private MediaPlayerControl player;
    private final ImageButton btn_play_pause;
    private final SeekBar seek_bar;
    private final TextView time_current;
    private final TextView time_total;

    /**
     * Reposts itself each time it runs. Once started, the loop stops only through removeCallbacks
     * in show or onDetachedFromWindow; hiding the view does not stop it.
     */
    private final Runnable refresh = new Runnable()
    {
        @Override
        public void run()
        {
            UpdateViews();
            postDelayed(this, REFRESH);
        }
    };

    public Media_Controller_Video(Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller_video, this);
        btn_play_pause = (ImageButton) findViewById(R.id.btn_play_pause);
        seek_bar = (SeekBar) findViewById(R.id.seek_bar);
        time_current = (TextView) findViewById(R.id.time_current);
        time_total = (TextView) findViewById(R.id.time_total);

        btn_play_pause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (player.isPlaying())
                {
                    // While playing, a player that cannot pause ignores the tap, and only the
                    // views are redrawn.
                    if (player.canPause())
                    {
                        player.pause();
                    }
                }
                else
                {
                    player.start();
                }
                // Redraws at once so the icon flips without waiting up to a second for the next
                // refresh.
                UpdateViews();
            }
        });

        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // UpdateViews sets progress with fromUser false, so the bar's own refresh never
                // turns into a seek.
                if (!fromUser || player == null)
                {
                    return;
                }
                // Converts bar units to milliseconds, for example max 1000, progress 250 and
                // duration 200000 give 50000. The long cast matters because a one-hour video
                // (3600000 ms) times 1000 would overflow an int.
                int position = (int) ((long) player.getDuration() * progress / seekBar.getMax());
                int current = player.getCurrentPosition();
                // Seeks only in a direction the player allows; a position equal to the current one
                // does nothing.
                if ((position < current && player.canSeekBackward()) || (position > current && player.canSeekForward()))
                {
                    player.seekTo(position);
                    // Shows the new time right away instead of at the next refresh.
                    time_current.setText(FormatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Starts hidden until show is called.
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player)
    {
        this.player = player;
    }

    /**
     * Adds the controller to the bottom of the anchor.
     */
    public void setAnchorView(ViewGroup anchor)
    {
        // A view can have only one parent, and addView would throw if the bar were still in the
        // old one.
        if (getParent() != null)
        {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the controller once a player is set; before that there is nothing to control.
     */
    public void show()
    {
        if (player == null)
        {
            return;
        }
        setVisibility(VISIBLE);
        // Clearing any pending refresh first means repeated show calls keep a single loop instead
        // of stacking one extra redraw per call each second.
        removeCallbacks(refresh);
        post(refresh);
    }

    private void UpdateViews()
    {
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // While the duration is unknown (0 or less), the progress is left as it is, which also
        // avoids dividing by zero.
        if (duration > 0)
        {
            // For example, max 100, position 30000 and duration 120000 give 25. The long cast
            // keeps max times position from overflowing.
            seek_bar.setProgress((int) ((long) seek_bar.getMax() * position / duration));
        }
        // Percentage scaled to bar units, for example 40 with max 1000 gives 400.
        seek_bar.setSecondaryProgress(player.getBufferPercentage() * seek_bar.getMax() / 100);
        time_current.setText(FormatTime(position));
        time_total.setText(FormatTime(duration));
        btn_play_pause.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private static String FormatTime(int millis)
    {
        // Negative times are shown as 00:00, and minutes are not folded into hours, so 3725000 ms
        // is shown as "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the refresh loop so it does not keep running on a view that has left the window.
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
