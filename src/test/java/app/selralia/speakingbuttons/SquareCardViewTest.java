/*
 * Measures SquareCardView with exact and unspecified specs. It expects a square whose side is the
 * smaller exact side, or the only exact side when the other is unspecified. With forceSquare set
 * to false in XML attributes, the view keeps the size it is given.
 */
package app.selralia.speakingbuttons;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareCardViewTest {
    private static String measure(SquareCardView card, int width, int height) {
        card.measure(spec(width), spec(height));
        return card.getMeasuredWidth() + "x" + card.getMeasuredHeight();
    }

    private static int spec(int size) {
        // A size of 0 stands for an unspecified spec, so measure(card, 120, 0) leaves the height
        // free and expects 120x120.
        return size == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresASquareOfTheSmallerOrOnlySideUnlessTurnedOffInXml() {
        Context context = RuntimeEnvironment.getApplication();
        SquareCardView card = new SquareCardView(context);
        assertEquals("90x90", measure(card, 120, 90));
        assertEquals("120x120", measure(card, 120, 0));
        assertEquals("90x90", measure(card, 0, 90));

        SquareCardView plain = new SquareCardView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.forceSquare, "false").build());
        assertEquals("120x90", measure(plain, 120, 90));
    }
}
