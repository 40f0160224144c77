/*
 * Robolectric tests of the main activity's visualizer: which renderer draws after taps, when the
 * controls hide, the full-screen popup and the round trip through VisualizerActivity. capture()
 * reaches the view's private Visualizer by reflection and pushes one data capture into it, and
 * drawn() then records which Canvas primitives a draw uses. The renderer kinds are rect (bars),
 * path (wave), lines and points. Controls and music state move on the main looper's clock, which
 * idleFor() advances.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import bassbooster.music.equalizerpro.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import kx.com.app.equalizer.visualizer.VisualizerView;

import net.coocent.tool.visualizer.VisualizerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class VisualizerTest extends AppTestBase {
    @Test
    public void tapsCycleRenderersWhileMusicPlaysAndControlsHide() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        VisualizerView visualizer = view(R.id.visualizer);
        assertTrue(visible(R.id.play));
        capture(visualizer);
        tap(visualizer);
        // A tap before music plays leaves the bar renderer in place.
        assertEquals("[rect]", drawn(visualizer));
        music();
        assertFalse(visible(R.id.play));
        // While music plays, each tap moves to the next of four renderers and wraps around; the
        // last tap here leaves the path renderer on.
        for (String kind : new String[]{"[rect]", "[path]", "[lines]", "[points]", "[rect]"}) {
            assertEquals(kind, drawn(visualizer));
            tap(visualizer);
        }
        // The controls stay for 2800 ms after the last tap and are hidden by 3000 ms.
        idleFor(2800);
        assertTrue(visible(R.id.full));
        idleFor(200);
        assertFalse(visible(R.id.full));
        assertFalse(visible(R.id.moreVisualBtn));
        // When the controls are hidden, a tap only shows them again: the renderer stays at path.
        tap(visualizer);
        assertTrue(visible(R.id.full));
        assertEquals("[path]", drawn(visualizer));
    }

    @Test
    public void fullOpensPopupVisualizerAndUnfullReattachesMainOne() throws Exception {
        playAndLaunch();
        VisualizerView main = view(R.id.visualizer);
        click(R.id.full);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        VisualizerView inPopup = popup.getContentView().findViewById(R.id.visualizer);
        // The main view gives up its Visualizer while the popup holds one.
        assertNull(visualizerOf(main));
        capture(inPopup);
        tap(inPopup);
        assertEquals("[path]", drawn(inPopup));
        popup.getContentView().findViewById(R.id.unfull).performClick();
        idle();
        assertFalse(popup.isShowing());
        capture(main);
        // After unfull the main view gets a Visualizer again and keeps the renderer picked in the
        // popup.
        assertEquals("[path]", drawn(main));
    }

    @Test
    public void moreOpensVisualizerActivityAndReturnRebuildsView() throws Exception {
        playAndLaunch();
        VisualizerView main = view(R.id.visualizer);
        click(R.id.moreVisualBtn);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        assertEquals(VisualizerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Session 0 is the output mix, so the activity visualizes all playing audio.
        assertEquals(0, started.intent.getIntExtra("AUDIOSESSION_ID", -1));
        assertNull(visualizerOf(main));

        // Pausing the main activity as it would be behind the new one.
        controller.pause();
        Activity more = Robolectric.buildActivity(VisualizerActivity.class, started.intent).setup().get();
        VisualizerView shown = (VisualizerView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
        capture(shown);
        // The new activity's content root is a VisualizerView that starts on bars.
        assertEquals("[rect]", drawn(shown));
        tap(shown);
        assertEquals("[path]", drawn(shown));
        more.onBackPressed();
        assertTrue(more.isFinishing());
        // Back finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        controller.resume();
        // Lets delayed work after resume run before the capture.
        idleFor(1500);
        capture(main);
        // The rebuilt main view starts on bars again, whatever renderer was picked before.
        assertEquals("[rect]", drawn(main));
    }

    /** Music already plays when the app opens. */
    private void playAndLaunch() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        music();
        launch();
    }

    /** Music starts; the service notices within its 1 s poll. */
    private void music() {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        idleFor(1000);
    }

    private boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void idleFor(long ms) {
        // Moves the main looper's clock forward by ms, running each task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger tap, through the view's touch and click listeners. */
    private void tap(View v) {
        // DOWN and UP land on the same point 50 ms apart, so the view sees a click rather than a
        // long press; idle() then runs what the click posts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** By reflection: nothing hands out the view's private Visualizer. */
    private static Visualizer visualizerOf(VisualizerView v) throws Exception {
        Field f = VisualizerView.class.getDeclaredField("visualizer");
        f.setAccessible(true);
        return (Visualizer) f.get(v);
    }

    /** One capture of the shadow's default (silent) waveform and FFT. */
    private static void capture(VisualizerView v) throws Exception {
        Visualizer visualizer = visualizerOf(v);
        // Robolectric gives no capture-size range and a size of 0 (a device starts at 1024).
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(256);
        visualizer.setEnabled(true);
        // Delivers the capture to the view's data listener, so the next draw has data to render.
        shadowOf(visualizer).triggerDataCapture();
    }

    /** What the renderers draw: rect (bar), path (wave), lines, points (dot). */
    private static String drawn(VisualizerView v) {
        // A TreeSet keeps each kind once and sorted: any number of bars gives "[rect]", and a mix
        // of wave and bars would give "[path, rect]".
        final Set<String> kinds = new TreeSet<>();
        v.draw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint p) {
                kinds.add("rect");
            }

            @Override
            public void drawPath(Path path, Paint p) {
                kinds.add("path");
            }

            @Override
            public void drawLines(float[] points, Paint p) {
                kinds.add("lines");
            }

            @Override
            public void drawPoints(float[] points, Paint p) {
                kinds.add("points");
            }
        });
        return kinds.toString();
    }
}
