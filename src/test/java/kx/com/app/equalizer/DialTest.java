/*
 * Turns the volume, bass and virtualizer dials by dispatching touches through the activity window,
 * then checks AudioManager, the service, the volume label, the thumb and the level arcs. In the
 * tested mapping the dial's range is 270 degrees starting at 45, so degree d gives (d - 45) / 270
 * of the full range, and angles in the gap below 45 or above 315 clamp to the ends. With the
 * equalizer off, the bass and virtualizer dials must stay at RotatView.degreeOffset.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import bassbooster.music.equalizerpro.R;

import org.junit.Test;

public class DialTest extends AppTestBase {
    @Test
    public void volumeDialSetsMusicVolumeInSteps() throws Exception {
        launch();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        RotatView dial = turn(R.id.myRotatView, 180);
        // Half the range: 7.5 of 15 steps, truncated.
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("7", text(R.id.volume_tv));
        RotatView thumb = view(R.id.volume_thumb);
        assertEquals(dial.getDegree(), thumb.getDegree(), 0.01f);
        assertEquals(180, thumb.getDegree(), 0.5f);
        assertTrue(thumb.isEnabled());
        assertEquals(180, arcDegree(R.id.volume_level), 0.5f);
        // With the volume above 0 the thumb is enabled and still must not take the dial's touch.
        // Into the gap near the top end: the dial stops at 315, the full volume.
        turn(R.id.myRotatView, 330);
        assertEquals(EQService.maxVolume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(315, thumb.getDegree(), 0.01f);
        // Into the gap near the bottom end: volume 0 and the thumb greys.
        turn(R.id.myRotatView, 20);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0", text(R.id.volume_tv));
        assertFalse(thumb.isEnabled());
    }

    @Test
    public void bassAndVirtualizerDialsSetStrengths() throws Exception {
        launch();
        turn(R.id.bassRotatView, 180);
        // 180 is 135 of the 270 degrees past 45, half the range, so the bass strength is 500 of
        // 1000.
        assertEquals(500, service.getBassLevel(), 1);
        assertEquals(180, arcDegree(R.id.bassboot_level), 0.5f);
        // 247.5 is 202.5 of 270 degrees past the start, three quarters, so 750; bass staying at
        // 500 shows each dial drives only its own effect.
        turn(R.id.virtualizerRotatView, 247.5f);
        assertEquals(750, service.getVirtualizerLevel(), 1);
        assertEquals(247.5f, arcDegree(R.id.virtualizer_level), 0.5f);
        assertEquals(500, service.getBassLevel(), 1);
    }

    @Test
    public void systemVolumeChangeMovesDial() {
        launch();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals("9", text(R.id.volume_tv));
        // 9 of 15 steps of the 270 degree range, from 45.
        assertEquals(207, ((RotatView) view(R.id.myRotatView)).getDegree(), 0.01f);
        assertEquals(207, ((RotatView) view(R.id.volume_thumb)).getDegree(), 0.01f);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals("0", text(R.id.volume_tv));
        // Volume 0 puts the dial back at the start of its range, 45 degrees.
        assertEquals(45, ((RotatView) view(R.id.myRotatView)).getDegree(), 0.01f);
        assertFalse(view(R.id.volume_thumb).isEnabled());
    }

    @Test
    public void dialsDoNotTurnWithEqualizerOff() {
        launch();
        // This click turns the equalizer off, which disables the effect dials, so the touches
        // below must leave both strengths at 0.
        click(R.id.eq_off_on_btn);
        RotatView bass = turn(R.id.bassRotatView, 180);
        RotatView virtualizer = turn(R.id.virtualizerRotatView, 180);
        assertEquals(0, service.getBassLevel());
        assertEquals(0, service.getVirtualizerLevel());
        assertEquals(RotatView.degreeOffset, bass.getDegree(), 0.01f);
        assertEquals(RotatView.degreeOffset, virtualizer.getDegree(), 0.01f);
    }

    /**
     * Drags a finger onto the screen where the dial is, at the given angle (clockwise from straight
     * down), through the activity's window: whatever lies on top of the dial gets the touch first.
     */
    private RotatView turn(int id, float degree) {
        RotatView dial = view(id);
        assertTrue(dial.getWidth() > 0);
        int[] origin = new int[2];
        dial.getLocationInWindow(origin);
        // A radius of a third of the dial's smaller side keeps the touch well inside the dial.
        float r = Math.min(dial.getWidth(), dial.getHeight()) / 3f;
        double a = Math.toRadians(degree);
        // Angle 0 points straight down from the centre and grows clockwise: x moves left by r·sin
        // and y down by r·cos, so 90 lands left of centre and 180 straight above it.
        float x = origin[0] + dial.getWidth() / 2f - (float) (r * Math.sin(a));
        float y = origin[1] + dial.getHeight() / 2f + (float) (r * Math.cos(a));
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // Down, move and up all land on the same point at the same time, so the dial sees one
            // touch that settles at that angle.
            MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
        return dial;
    }

    private float arcDegree(int id) throws Exception {
        // The arc's sweep is read by reflection from its declared degree field, made accessible,
        // so the test needs no getter.
        java.lang.reflect.Field field = ArcProgressView.class.getDeclaredField("degree");
        field.setAccessible(true);
        return field.getFloat(view(id));
    }

}
