package app.selralia.speakingbuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;

/**
 * CardView that measures itself as a square of the smaller given side, or of
 * the only non-zero one. Square measuring is on by default and can be turned
 * off through the view's styled attribute or {@link #setForceSquare}.
 */
public final class SquareCardView extends CardView {
    public boolean forceSquare = true;

    public SquareCardView(Context context) {
        this(context, null);
    }

    public SquareCardView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SquareCardView, 0, 0);
            // The default matches the field, so an unset attribute keeps square mode on.
            forceSquare = array.getBoolean(R.styleable.SquareCardView_forceSquare, true);
            array.recycle();
        }
    }

    public void setForceSquare(boolean value) {
        if (forceSquare == value) return;
        forceSquare = value;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // With no size in either spec there is no side to copy, so the card measures normally
        // instead of collapsing to zero.
        if (widthSize == 0 && heightSize == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (!forceSquare) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int side;
        // A zero side takes the other one. Width 120 with height 0 gives 120×120, and width 120
        // with height 90 gives 90×90.
        if (widthSize == 0) {
            side = heightSize;
        } else if (heightSize == 0) {
            side = widthSize;
        } else {
            side = Math.min(widthSize, heightSize);
        }
        // Both specs are EXACTLY, so an AT_MOST parent still gets the full side.
        int sideSpec = View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY);
        super.onMeasure(sideSpec, sideSpec);
    }
}
