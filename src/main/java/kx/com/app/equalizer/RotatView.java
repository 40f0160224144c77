package kx.com.app.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A dial image turned by touch. Degrees run clockwise from straight down around the centre
 * (0 = down, 90 = left, 180 = up, 270 = right); the image is drawn pointing down at 0.
 */
public class RotatView extends ImageView {
    public static float degreeOffset = 45;
    public static float degreeRange = 270;

    private float degree = degreeOffset;
    private RotateListener listener;

    public interface RotateListener {
        void onRotate(float degree);
    }

    public RotatView(Context context) {
        super(context);
    }

    public RotatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getDegree() {
        return degree;
    }

    public void setDegree(float degree) {
        this.degree = degree;
        invalidate();
    }

    /** The fraction of the range turned, 0..1. */
    public float getDeta_degree() {
        return (degree - degreeOffset) / degreeRange;
    }

    public void setOnChangeListener(RotateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(degree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            setDegree(clamp(angle(dx, dy)));
            if (listener != null) {
                listener.onRotate(degree);
            }
        }
        return true;
    }

    /** Angle of (dx, dy) from the centre, clockwise from down, in [0, 360). */
    private static float angle(float dx, float dy) {
        float a = (float) Math.toDegrees(Math.atan2(-dx, dy));
        return a < 0 ? a + 360 : a;
    }

    /** Puts an angle into the dial's range; one in the gap goes to the nearer end. */
    private static float clamp(float a) {
        float d = a - degreeOffset;
        d = ((d % 360) + 360) % 360;
        if (d <= degreeRange) {
            return degreeOffset + d;
        }
        return (d - degreeRange < 360 - d) ? degreeOffset + degreeRange : degreeOffset;
    }
}
