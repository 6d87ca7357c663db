/*
 * Combines a full-size, centre-cropped ImageView with a runnable that moves a LoopViewPager on by
 * one page every IMAGE_DURATION. initResourceIDs stores the image list and shows its first entry.
 * forceSelected swaps the picture and restarts the zoom, and setPager starts the timed advancing.
 * The view does not listen to the pager, so page changes reach the image only through calls to
 * forceSelected.
 */
package com.drarebex.entrenosolo.KernsView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows one image at a time with a slow zoom and pan (the Ken Burns effect) under the pager that
 * it is given, and moves that pager on by itself every few seconds.
 */
public class KenBurnsView extends FrameLayout {

    /**
     * Milliseconds between automatic page moves. The same value is used as the zoom's length, so
     * the zoom ends just as the next page arrives.
     */
    private static final long IMAGE_DURATION = 6000;
    /**
     * The image grows to 130% of its size by the end of each animation.
     */
    private static final float MAX_ZOOM = 1.3f;

    private final ImageView image;
    private List<Integer> resourceIDs;
    private LoopViewPager pager;

    /**
     * Reposts itself, so one setPager call keeps the pager moving until the view is detached.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            postDelayed(this, IMAGE_DURATION);
        }
    };

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initResourceIDs(List<Integer> resourceIDs) {
        this.resourceIDs = resourceIDs;
        forceSelected(0);
    }

    /**
     * Shows the image of the given page and starts its zoom and pan anew.
     */
    public void forceSelected(int position) {
        // Lets any page number map onto the list, for example page 7 with 3 images shows index 1.
        int selected = position % resourceIDs.size();
        image.setImageResource(resourceIDs.get(selected));
        // Cancelling the running animation and resetting scale and offset makes each image start
        // unzoomed and centred, not from where the last one stopped.
        image.animate().cancel();
        image.setScaleX(1f);
        image.setScaleY(1f);
        image.setTranslationX(0f);
        // Even pages pan to the left, odd ones to the right.
        float pan = (selected % 2 == 0 ? -1 : 1) * getResources().getDisplayMetrics().density * 24;
        // The pan is 24 dp in pixels, for example -48 px for an even page at density 2.0.
        image.animate().scaleX(MAX_ZOOM).scaleY(MAX_ZOOM).translationX(pan).setDuration(IMAGE_DURATION).start();
    }

    public void setPager(LoopViewPager pager) {
        this.pager = pager;
        // Clears the pending step before scheduling a new one, so calling setPager twice does not
        // make the pager move twice as often.
        removeCallbacks(advance);
        postDelayed(advance, IMAGE_DURATION);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the automatic advancing once the view leaves the window.
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }
}
