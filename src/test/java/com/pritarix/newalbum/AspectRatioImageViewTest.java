/*
 * Measures AspectRatioImageView under chosen MeasureSpecs and checks the sizes it reports for a
 * 200 by 100 drawable. The tests cover scaling to fit both bounds, fitting one side, a limit taken
 * from the inflated layout's root less the padding, and the fallback to plain ImageView measuring.
 */
package com.pritarix.newalbum;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The cover comes from the app's own layout, so it carries that layout's attributes and sits
     * under root.
     */
    private final ViewGroup root = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.audio, null);
    private final AspectRatioImageView cover = root.findViewById(R.id.cover);

    private static GradientDrawable drawable(final int width, final int height) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    /**
     * Returns the measured size as "widthxheight", the form the assertions compare.
     */
    private static String measure(final View view, final int widthMode, final int width,
            final int heightMode, final int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AspectRatioImageView fitting(final String fit) {
        // Built with no parent and only the fit attribute set.
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        view.setImageDrawable(drawable(200, 100));
        return view;
    }

    @Test
    public void fittingBothSidesTakesTheSmallerScale() {
        cover.setImageDrawable(drawable(200, 100));
        // Width 400 scales 200x100 by 2 to 400x200, which fits within 300; a height of at most 100
        // allows only a scale of 0.5, giving 200x100.
        assertEquals("400x200", measure(cover, View.MeasureSpec.EXACTLY, 400, View.MeasureSpec.AT_MOST, 300));
        assertEquals("200x100", measure(cover, View.MeasureSpec.EXACTLY, 400, View.MeasureSpec.AT_MOST, 100));
    }

    @Test
    public void fittingOneSideSizesTheOther() {
        // A width fixed at 300 gives a height of 150, and a height fixed at 300 gives a width of
        // 600; each stays within the 1000 allowed.
        assertEquals("300x150", measure(fitting("width"), View.MeasureSpec.EXACTLY, 300,
                View.MeasureSpec.AT_MOST, 1000));
        assertEquals("600x300", measure(fitting("height"), View.MeasureSpec.AT_MOST, 1000,
                View.MeasureSpec.EXACTLY, 300));
    }

    @Test
    public void ancestorLimitsTheSizeLessPadding() {
        root.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        cover.setPadding(10, 10, 10, 10);
        cover.setImageDrawable(drawable(200, 100));
        // height limit 1000 * 0.4 - 20 = 380, so 760x380 inside the padding
        assertEquals("780x400", measure(cover, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST, 1000));
    }

    @Test
    public void withoutDrawableOrIntrinsicSizeItMeasuresAsAnImageView() {
        cover.setImageDrawable(null);
        assertEquals("400x0", measure(cover, View.MeasureSpec.EXACTLY, 400, View.MeasureSpec.AT_MOST, 300));
        cover.setImageDrawable(new ColorDrawable(0xFF000000));
        // A ColorDrawable has no intrinsic size, so the view measures the way an ImageView would.
        assertEquals("400x1", measure(cover, View.MeasureSpec.EXACTLY, 400, View.MeasureSpec.AT_MOST, 300));
    }
}
