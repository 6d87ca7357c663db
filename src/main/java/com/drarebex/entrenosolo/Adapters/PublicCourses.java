/*
 * Feeds a RecyclerView with cards built from a JSON array of courses, one card per element,
 * showing the element's "thumb" image and "name" text. Card heights are worked out from the parent
 * width each time a holder is created, kept in fields, and reused by every bind. The first few
 * positions slide up from below the screen the first time they appear. Tapping a card opens
 * PublicCoursesDetails and passes it the JSON object for that position as a string extra.
 */
package com.drarebex.entrenosolo.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.drarebex.entrenosolo.CompanyUsers.PublicCoursesDetails;
import com.drarebex.entrenosolo.R;
import com.drarebex.entrenosolo.Utils.Fonts;
import com.drarebex.entrenosolo.Utils.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicCourses extends RecyclerView.Adapter<PublicCourses.ViewHolder>
{
    private Activity activity;

    private JSONArray public_courses;

    private Typeface font_awesome;
    private Typeface lato;

    /**
     * Height of the image area. It stays 0 until the first onCreateViewHolder call sets it, and
     * every later holder creation overwrites it.
     */
    private int height_4_3 = 0;
    /**
     * A third of height_4_3, used for the text strip under the image.
     */
    private int height_1 = 0;

    private AQuery aq;

    /**
     * Positions 0 through this value inclusive are animated, so three cards slide in, not two.
     */
    private static final int ANIMATED_ITEMS_COUNT = 2;
    /**
     * Highest position animated so far. The -1 start lets position 0 pass the >= check, and
     * scrolling back to a lower position does not replay the animation.
     */
    private int lastAnimatedPosition = -1;

    public PublicCourses( JSONArray _public_courses ,Activity _activity)
    {
        public_courses = _public_courses;
        activity = _activity;
        aq = new AQuery(activity);
        lato = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Regular.ttf");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image_course;

        LinearLayout parent_image;
        LinearLayout parent_text_view;

        CardView cardView;

        TextView ic_arrow_right;

        FrameLayout frame_parent;

        TextView course_name;

        public ViewHolder(View v)
        {
            super(v);

            image_course      = (ImageView)v.findViewById( R.id.image_course    );

            parent_image      = (LinearLayout)v.findViewById(R.id.parent_image      );
            parent_text_view  = (LinearLayout)v.findViewById(R.id.parent_text_view  );

            cardView          = (CardView)v.findViewById(R.id.parent_card_view   );

            ic_arrow_right    = (TextView)v.findViewById(R.id.ic_arrow_right);

            frame_parent      = (FrameLayout)v.findViewById(R.id.frame_parent);

            course_name       = (TextView)v.findViewById(R.id.course_name );
        }
    }

    @Override
    public PublicCourses.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_for_public_courses, parent, false);

        int width_component = parent.getWidth() - Functions.DpToPx(20 , activity); // margen de cardview de la izquierda y de la derecha
        height_4_3 = Functions.GetHeight4_3(width_component);
        // For example, a height_4_3 of 300 px gives a height_1 of 100 px, so each card is bound to
        // 400 px tall.
        height_1   = height_4_3/3;

        // Loaded on each holder creation and shared by all binds through the field.
        font_awesome      = Fonts.GetFontAwesome(parent.getContext());

        return new PublicCourses.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PublicCourses.ViewHolder holder, int position)
    {
        try
        {
            JSONObject obj_public_courses = public_courses.getJSONObject(position);

            runEnterAnimation( holder.cardView , position );

            holder.course_name.setTypeface(lato);

            // The card height is the image area plus the text strip, so it matches the two child
            // heights set below.
            holder.cardView.getLayoutParams().height = height_4_3 + height_1;
            holder.cardView.requestLayout();

            holder.ic_arrow_right.setTypeface(font_awesome);

            holder.parent_image.getLayoutParams().height  = height_4_3;
            holder.parent_image.requestLayout();

            // The text strip keeps 80% of height_1. With a height_1 of 100 px that is 100 - 20 =
            // 80 px.
            holder.parent_text_view.getLayoutParams().height      = height_1  - ((int)(height_1*0.20F));
            holder.parent_text_view.requestLayout();

            // The view id carries the adapter position so the click listener can look up the
            // tapped element. It is reset on every bind, so a recycled holder reports its new
            // position.
            holder.frame_parent.setId(position);

            holder.frame_parent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(activity, PublicCoursesDetails.class );

                    try
                    {
                        // If the lookup fails the error is only logged, and the detail screen
                        // still starts without the "public_course" extra.
                        i.putExtra("public_course", public_courses.getJSONObject(view.getId()).toString() );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    activity.startActivity(i);
                }
            });

            // AQuery loads the image from the "thumb" URL string into the card's image view.
            aq.id(holder.image_course).image(obj_public_courses.getString("thumb"));

            holder.course_name.setText(obj_public_courses.getString("name"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        return public_courses.length();
    }

    private void runEnterAnimation(View view , int position) {
        // Only positions 0 to ANIMATED_ITEMS_COUNT animate, and only when they are not below the
        // last animated one. Binding 0, 1, 2 animates each once, but a later rebind of 1 after 2
        // does not.
        if (position <= ANIMATED_ITEMS_COUNT && position >= lastAnimatedPosition) {

            lastAnimatedPosition = position;

            // The card starts one full screen height below its place and decelerates up to 0 over
            // 900 ms.
            view.setTranslationY( Functions.GetScreenHeight(activity) );

            view.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(3.f))
                    .setDuration(900)
                    .start();
        }
    }
}
