package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the FFT magnitude of every divisions-th bin as a bar, rising from the bottom when bottom
 * is set, else hanging from the top.
 */
public class BarRenderer implements Renderer {
    private final int divisions;
    private final Paint paint;
    private final boolean bottom;

    public BarRenderer(int divisions, Paint paint, boolean bottom) {
        this.divisions = Math.max(1, divisions);
        this.paint = paint;
        this.bottom = bottom;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (fft == null) {
            return;
        }
        int bars = (fft.length / 2 - 1) / divisions;
        if (bars <= 0) {
            return;
        }
        float width = rect.width() / (float) bars;
        for (int i = 0; i < bars; i++) {
            float height = magnitude(fft, 1 + i * divisions) * rect.height();
            float left = rect.left + i * width;
            float right = left + width * 0.7f;
            if (bottom) {
                canvas.drawRect(left, rect.bottom - height, right, rect.bottom, paint);
            } else {
                canvas.drawRect(left, rect.top, right, rect.top + height, paint);
            }
        }
    }

    /**
     * Magnitude of bin k (1 .. n/2-1) in decibels, scaled to 0..1. The bin's real part is at 2k
     * and its imaginary part at 2k+1; the largest pair gives about 45 dB.
     */
    static float magnitude(byte[] fft, int k) {
        float re = fft[2 * k];
        float im = fft[2 * k + 1];
        float db = (float) (10 * Math.log10(re * re + im * im + 1));
        return Math.min(1f, db / 45f);
    }
}
