package kx.com.app.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the pie wedge of its image that starts straight down and sweeps degree degrees
 * clockwise around the centre (same convention as RotatView). 360 shows all, 0 nothing.
 */
public class ArcProgressView extends ImageView {
    private float degree;
    private final Path path = new Path();
    private final RectF oval = new RectF();

    public ArcProgressView(Context context) {
        super(context);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(float degree) {
        this.degree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (degree <= 0) {
            return;
        }
        if (degree >= 360) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A circle through the corners, so the wedge covers the whole view at any angle.
        float r = (float) Math.hypot(cx, cy);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        path.reset();
        path.moveTo(cx, cy);
        path.arcTo(oval, 90, degree);
        path.close();
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
