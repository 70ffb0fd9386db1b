/*
 * Each draw rebuilds a circular clip path from the current size and lets AppCompatImageView draw
 * inside it, then restores the canvas.
 */
package stn.akj.app.sama.custome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view that draws its picture clipped to the largest circle centred in the view.
 */
public class CircleAppCompatImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public CircleAppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side: a 200×120 view gets a 60 px circle centred at (100, 60), so the
        // picture's sides are cut.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring to the saved count undoes the clip, so later drawing on the same canvas is not
        // cut.
        canvas.restoreToCount(saveCount);
    }
}
