/*
 * Measures AspectRatioImageView under its rules attribute and under a ratio parent, reading each
 * size as a WIDTHxHEIGHT string. view gives every instance a 200x100 drawable, so each expected
 * size keeps the image's 2:1 ratio.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view with the given XML attributes and a 200x100 image. */
    private AspectRatioImageView view(String... attributes) {
        Robolectric.AttributeSetBuilder xml = Robolectric.buildAttributeSet();
        for (int i = 0; i < attributes.length; i += 2) {
            // Attributes come as name and value pairs, and each name is resolved as an attr of the
            // app's package.
            xml.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName()),
                    attributes[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, xml.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    /** Measures in the given space: a negative size is a match_parent (exact) one, else an upper bound. */
    private static String measure(View view, int width, int height) {
        view.measure(spec(width), spec(height));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int spec(int size) {
        return size < 0 ? MeasureSpec.makeMeasureSpec(-size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void sizesTheImageByItsRulesAndRatios() {
        // An exact width of 300 gives a height of 300 * 100 / 200 = 150, inside the 1000 bound.
        assertEquals("300x150", measure(view("rules", "width"), -300, 1000));
        assertEquals("300x150", measure(view("rules", "width|height"), 300, 300));
        // An exact height of 150 gives a width of 150 * 200 / 100 = 300.
        assertEquals("300x150", measure(view("rules", "height"), 1000, -150));

        // A ratio parent of 400x400 with ratios 0.5 caps the view to 200x200, and the image to 200x100
        LinearLayout parent = new LinearLayout(activity);
        // This id is what the ratioParent value @id/recycler refers to.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new LinearLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = view("rules", "width|height", "ratioParent", "@id/recycler",
                "ratio", "0.5", "verticalRatio", "0.5");
        parent.addView(capped);
        // The parent's 400 times 0.5 caps both sides at 200, and the 2:1 image then fills 200x100.
        assertEquals("200x100", measure(capped, 400, 400));

        // With no image it measures as a plain ImageView
        AspectRatioImageView empty = view("rules", "width");
        empty.setImageDrawable(null);
        android.widget.ImageView plain = new android.widget.ImageView(activity);
        // The plain ImageView is measured in the same 300x300 space for comparison.
        assertEquals(measure(plain, 300, 300), measure(empty, 300, 300));
    }
}
