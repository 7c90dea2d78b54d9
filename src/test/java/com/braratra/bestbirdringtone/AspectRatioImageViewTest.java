/*
 * Checks how AspectRatioImageView sizes itself from its match flag and an optional ancestor ratio.
 * inflate builds the view from an attribute set and gives it a 100x50 drawable, so every expected
 * size follows from a width twice the height. measure passes the width and height specs, and
 * assertSize reads the measured result.
 */
package com.braratra.bestbirdringtone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView built from XML attributes, measured with a 100x50 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is only built, not created, and serves as the context for the views and the
     * attribute set.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView inflate(String match, String ratioView, String widthRatio) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arivMatch, match);
        // ratioView and widthRatio are added together or not at all, so a null ratioView leaves
        // both unset.
        if (ratioView != null) {
            builder.addAttribute(R.attr.ratioView, ratioView)
                    .addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        GradientDrawable drawable = new GradientDrawable();
        // setSize gives the drawable its intrinsic 100x50, which is the ratio the view keeps.
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int widthMode,
            int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void eachMatchFlagScalesByTheDrawableRatio() {
        // 3: fit inside both bounds, 300x300 gives 300x150.
        AspectRatioImageView both = inflate("3", null, null);
        measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertSize(300, 150, both);

        // 1: height follows width.
        AspectRatioImageView width = inflate("1", null, null);
        // An exact width of 200 at two to one gives a height of 100, which is within the 300
        // limit.
        measure(width, 200, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST);
        assertSize(200, 100, width);

        // 2: width follows height.
        AspectRatioImageView height = inflate("2", null, null);
        // An exact height of 100 gives a width of 200, which is within the 300 limit.
        measure(height, 300, MeasureSpec.AT_MOST, 100, MeasureSpec.EXACTLY);
        assertSize(200, 100, height);
    }

    @Test
    public void anAncestorWithARatioCapsTheBound() {
        // An ancestor 400 wide with widthRatio 0.5 caps the width at 200 (of 300).
        AspectRatioImageView view = inflate("3", "@android:id/content", "0.5");
        FrameLayout inner = new FrameLayout(activity);
        inner.addView(view);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // Only these layout params give the ancestor its width of 400; it is never measured or
        // laid out here.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(inner);

        // The cap of 400 times 0.5, which is 200, is below the 300 bound, so at two to one the
        // height becomes 100.
        measure(view, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertSize(200, 100, view);
    }
}
