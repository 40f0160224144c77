package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the waveform as a line. Loud frames are drawn again on top with flashPaint. With
 * cycleColor the line paint's hue moves a little every frame.
 */
public class LineRenderer implements Renderer {
    // Mean amplitude (0..1) above which a frame flashes.
    private static final float FLASH_THRESHOLD = 0.35f;

    private final Paint paint;
    private final Paint flashPaint;
    private final boolean cycleColor;
    private float phase;
    private float[] lines;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        this.paint = paint;
        this.flashPaint = flashPaint;
        this.cycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (waveform == null || waveform.length < 2) {
            return;
        }
        if (cycleColor) {
            // r, g and b follow phase-shifted sine waves, which walks the hue round the wheel.
            phase += 0.03f;
            int r = (int) (Math.sin(phase) * 127 + 128);
            int g = (int) (Math.sin(phase + 2.1) * 127 + 128);
            int b = (int) (Math.sin(phase + 4.2) * 127 + 128);
            paint.setColor(Color.argb(paint.getAlpha(), r, g, b));
        }
        int n = waveform.length - 1;
        if (lines == null || lines.length != n * 4) {
            lines = new float[n * 4];
        }
        float half = rect.height() / 2f;
        float step = rect.width() / (float) n;
        float sum = 0;
        float prev = ((waveform[0] & 0xff) - 128) / 128f;
        for (int i = 0; i < n; i++) {
            float next = ((waveform[i + 1] & 0xff) - 128) / 128f;
            lines[4 * i] = rect.left + i * step;
            lines[4 * i + 1] = rect.exactCenterY() + prev * half;
            lines[4 * i + 2] = rect.left + (i + 1) * step;
            lines[4 * i + 3] = rect.exactCenterY() + next * half;
            sum += Math.abs(prev);
            prev = next;
        }
        canvas.drawLines(lines, paint);
        if (sum / n > FLASH_THRESHOLD) {
            canvas.drawLines(lines, flashPaint);
        }
    }
}
