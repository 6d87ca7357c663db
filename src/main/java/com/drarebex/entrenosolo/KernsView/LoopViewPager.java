/*
 * Wraps a ViewPager whose adapter reports count × LOOPS pages and builds each page by asking the
 * listener for the view of position % count, so the listener only ever sees page numbers 0 to
 * count − 1. Scroll, selection and settle events are passed on with the same modulo. The
 * constructor jumps without animation to the middle page, which leaves about count × 500 pages of
 * swiping in each direction. count must be at least 1, since every position is taken modulo count.
 */
package com.drarebex.entrenosolo.KernsView;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager that pages endlessly over count pages: it holds a very long run of pages, starts in
 * its middle and tells the listener each page's number modulo count.
 */
public class LoopViewPager extends ViewPager {

    public interface LoopViewPagerListener {
        View OnInstantiateItem(int page);

        void onPageScroll(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollChanged(int page);
    }

    /**
     * With count 3 the adapter holds 3000 pages.
     */
    private static final int LOOPS = 1000;

    private final int count;

    public LoopViewPager(Context context, final int count, final LoopViewPagerListener listener) {
        super(context);
        this.count = count;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count * LOOPS;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The returned view is added to the container, so the listener must give a view
                // that has no parent yet, otherwise addView throws.
                View view = listener.OnInstantiateItem(position % count);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so a plain identity
                // check is enough.
                return view == object;
            }
        });
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the position is reduced. During a drag from page count − 1 onward, the
                // listener gets count − 1 with a growing offset, while the page coming in is 0.
                listener.onPageScroll(position % count, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position % count);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Reports only when a swipe has settled, and then just once, with the page the
                // pager stopped on.
                if (state == SCROLL_STATE_IDLE) {
                    listener.onPageScrollChanged(getCurrentItem() % count);
                }
            }
        });
        // count × 500 is always a multiple of count, so the pager opens on the listener's page 0,
        // for example page 1500 when count is 3.
        setCurrentItem(count * LOOPS / 2, false);
    }
}
