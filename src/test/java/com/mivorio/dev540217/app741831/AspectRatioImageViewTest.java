/*
 * Checks that AspectRatioImageView sizes itself to its image's 600 by 400 ratio, according to
 * which sides its adjust attribute lets it change.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a view with the given adjust value, gives it a 600 by 400 bitmap and measures it with
     * the given specs.
     */
    private AspectRatioImageView measured(String adjust, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        BitmapDrawable image = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        // Fixes the density the drawable is scaled to, so its intrinsic size does not depend on
        // the test's display density.
        image.setTargetDensity(160);
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void keepsTheImageRatio() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int exactly200 = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        // Adjusting the height from an exact 300 width gives 300 × 400 / 600 = 200.
        AspectRatioImageView height = measured("height", exactly300, exactly300);
        assertEquals(200, height.getMeasuredHeight());
        // Adjusting the width from an exact 200 height gives 200 × 600 / 400 = 300.
        AspectRatioImageView width = measured("width", exactly200, exactly200);
        assertEquals(300, width.getMeasuredWidth());
        // With both adjustable in a 300 by 300 box, the asserted size is 300 by 200, which keeps
        // the 3:2 ratio.
        AspectRatioImageView both = measured("height|width", exactly300, exactly300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }
}
