/*
 * Turns the chosen byte array into x,y pairs in one float buffer and draws them all with one
 * drawPoints call. The stroke width of the paint sets the dot size.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws dots: with useFft one per FFT bin, raised from the bottom by the bin's magnitude;
 * otherwise one per waveform sample around the centre line.
 */
public class DotRenderer implements Renderer {
    private final Paint paint;
    private final boolean useFft;
    /**
     * Kept between frames, and made again only when the dot count changes.
     */
    private float[] dots;

    public DotRenderer(Paint paint, boolean useFft) {
        this.paint = paint;
        this.useFft = useFft;
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        byte[] data = useFft ? fft : waveform;
        // Arrays shorter than 4 bytes are skipped.
        if (data == null || data.length < 4) {
            return;
        }
        // For FFT data, bins 1 to n/2-1 are used; for example, 1024 bytes give 511 dots.
        int n = useFft ? data.length / 2 - 1 : data.length;
        if (dots == null || dots.length != n * 2) {
            dots = new float[n * 2];
        }
        float step = rect.width() / (float) n;
        for (int i = 0; i < n; i++) {
            dots[2 * i] = rect.left + (i + 0.5f) * step;
            if (useFft) {
                dots[2 * i + 1] = rect.bottom - BarRenderer.magnitude(data, i + 1) * rect.height();
            } else {
                // Bytes are read as unsigned with 128 as silence. 0x80 sits on the centre line,
                // and 0xff sits almost half a height below it, since y grows downward.
                dots[2 * i + 1] = rect.exactCenterY() + ((data[i] & 0xff) - 128) / 128f * rect.height() / 2f;
            }
        }
        canvas.drawPoints(dots, paint);
    }
}
