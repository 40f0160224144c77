/*
 * Builds a full-screen, title-less window whose only content is a black VisualizerView. It starts
 * capture on the session from the intent, or on 0 if none is given. Each click on the view moves
 * mode to the next of four values and swaps in that mode's single renderer. The capture is
 * released when the activity is destroyed.
 */
package net.coocent.tool.visualizer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import kx.com.app.equalizer.visualizer.VisualizerView;

import unnamed.BarRenderer;
import unnamed.DotRenderer;
import unnamed.LineRenderer;
import unnamed.WaveRenderer;

/**
 * Full-screen visualizer on the audio session passed as "AUDIOSESSION_ID". Taps step through the
 * four renderers.
 */
public class VisualizerActivity extends Activity {
    private VisualizerView visualizerView;
    /**
     * 0 bars, 1 wave, 2 line, 3 dots.
     */
    private int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        visualizerView = new VisualizerView(this);
        visualizerView.setBackgroundColor(Color.BLACK);
        setContentView(visualizerView);
        visualizerView.setMode(getIntent().getIntExtra("AUDIOSESSION_ID", 0));
        // Called after setMode, so the first renderer is ready when the first capture arrives.
        showRenderer();
        visualizerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around after the last mode; for example, 3 becomes 0.
                mode = (mode + 1) % 4;
                showRenderer();
            }
        });
    }

    private void showRenderer() {
        // Clears the list first, so only one renderer is ever shown.
        visualizerView.clearRenderers();
        switch (mode) {
            case 0:
                // Draws every fourth FFT bin as a bar rising from the bottom.
                visualizerView.addRenderer(new BarRenderer(4, newPaint(Color.rgb(0, 200, 255), 3f), true));
                break;
            case 1:
                visualizerView.addRenderer(new WaveRenderer(newPaint(Color.rgb(255, 120, 60), 6f), 48, true));
                break;
            case 2:
                visualizerView.addRenderer(new LineRenderer(newPaint(Color.argb(160, 0, 160, 255), 2f),
                        newPaint(Color.argb(200, 255, 255, 255), 6f), true));
                break;
            case 3:
                // false makes the dots follow the waveform, not the FFT.
                visualizerView.addRenderer(new DotRenderer(newPaint(Color.rgb(120, 255, 120), 5f), false));
                break;
        }
    }

    private static Paint newPaint(int color, float strokeWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish, so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the capture when the activity goes away.
        visualizerView.release();
        super.onDestroy();
    }
}
