/*
 * Holds at most one platform Visualizer at a time. Its capture callback saves the newest waveform
 * and FFT byte arrays and asks the view to redraw. onDraw then passes both arrays, and the view's
 * bounds, to every renderer in the order they were added. setMode must be called to start
 * capturing, and release must be called to stop it.
 */
package kx.com.app.equalizer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.Renderer;

/**
 * Captures audio from a session with android.media.audiofx.Visualizer and lets its renderers draw
 * the latest waveform and FFT.
 */
public class VisualizerView extends View {
    // Used when getMaxCaptureRate() reports nothing, in milliHertz.
    private static final int DEFAULT_RATE = 10000;

    /**
     * Drawn in the order they were added, so later renderers paint over earlier ones.
     */
    private final List<Renderer> renderers = new ArrayList<>();
    private final Rect rect = new Rect();
    private Visualizer visualizer;
    /**
     * Null until the first capture, and null again after setMode; renderers must handle null.
     */
    private byte[] waveform;
    private byte[] fft;

    private final Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
            waveform = bytes;
            invalidate();
        }

        @Override
        public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
            fft = bytes;
            invalidate();
        }
    };

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * (Re)starts capture on the given audio session; 0 is the output mix. If the Visualizer cannot
     * be created (e.g. no RECORD_AUDIO permission) the view stays empty.
     */
    public void setMode(int audioSession) {
        // Frees the previous capture first, so calling this again does not leave a second
        // Visualizer running.
        release();
        waveform = null;
        fft = null;
        try {
            visualizer = new Visualizer(audioSession);
            int[] range = Visualizer.getCaptureSizeRange();
            if (range != null) {
                // Uses the largest capture size the device supports.
                visualizer.setCaptureSize(range[1]);
            }
            // Rates are in milliHertz; half the maximum rate is used.
            int rate = Visualizer.getMaxCaptureRate() / 2;
            // The two true arguments ask for both waveform and FFT callbacks.
            visualizer.setDataCaptureListener(captureListener, rate > 0 ? rate : DEFAULT_RATE, true, true);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // Frees a Visualizer that was created but failed later in setup.
            release();
        }
        invalidate();
    }

    public void release() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    public void addRenderer(Renderer renderer) {
        // Null renderers are ignored.
        if (renderer != null) {
            renderers.add(renderer);
        }
        invalidate();
    }

    public void clearRenderers() {
        renderers.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Renderers get the whole view as their drawing area.
        rect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : renderers) {
            renderer.render(canvas, waveform, fft, rect);
        }
    }
}
