package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws one frame of captured audio into rect. waveform holds unsigned 8-bit samples (128 is
 * silence); fft holds the Visualizer's FFT bytes. Either may be null before the first capture.
 */
public interface Renderer {
    void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect);
}
