package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Draws the waveform as a smooth wave through `points` samples spread across the width. When
 * mirrored, the wave's reflection about the centre line is drawn as well.
 */
public class WaveRenderer implements Renderer {
    private final Paint paint;
    private final int points;
    private final boolean mirrored;
    private final Path path = new Path();

    public WaveRenderer(Paint paint, int points, boolean mirrored) {
        this.paint = paint;
        this.points = Math.max(2, points);
        this.mirrored = mirrored;
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (waveform == null || waveform.length < 2) {
            return;
        }
        drawWave(canvas, waveform, rect, 1);
        if (mirrored) {
            drawWave(canvas, waveform, rect, -1);
        }
    }

    // Joins the sampled points with quadratic curves that pass through their midpoints.
    private void drawWave(Canvas canvas, byte[] waveform, Rect rect, int sign) {
        float half = rect.height() / 2f;
        float step = rect.width() / (float) (points - 1);
        path.reset();
        float px = 0;
        float py = 0;
        for (int i = 0; i < points; i++) {
            int index = i * (waveform.length - 1) / (points - 1);
            float x = rect.left + i * step;
            float y = rect.exactCenterY() + sign * ((waveform[index] & 0xff) - 128) / 128f * half;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.quadTo(px, py, (px + x) / 2, (py + y) / 2);
            }
            px = x;
            py = y;
        }
        path.lineTo(px, py);
        canvas.drawPath(path, paint);
    }
}
