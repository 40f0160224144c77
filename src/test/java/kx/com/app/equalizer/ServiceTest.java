/*
 * Drives EQService both through the screen and directly. Band sliders set service levels and the
 * preset label; the on/off button switches the effects and greys the controls; a re-created
 * service reads back stored settings; the stop action and a long press on close end the service
 * and the screen; music activity swaps the play button for the visualizer buttons; boot starts the
 * service only when the preference is set; a binder from elsewhere gives a connect error. Effect
 * fields are read through reflection.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import bassbooster.music.equalizerpro.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends AppTestBase {
    @Test
    public void bandSlidersSetServiceLevelsAndPresetLabelFollows() {
        launch();
        assertEquals("Flat", text(R.id.preset_tv));
        for (int i = 0; i < 5; i++) {
            ((SeekBar) view(BARS[i])).setProgress(16 + i);
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, service.getBandLevel(i));
            assertEquals("" + (i + 1), text(LEVELS[i]));
        }
        assertEquals("User", text(R.id.preset_tv));
        for (int bar : BARS) {
            ((SeekBar) view(bar)).setProgress(15);
        }
        // Once all five bands are back at 0, both the label and EQService.currentPresetName return
        // to Flat.
        assertEquals("Flat", text(R.id.preset_tv));
        assertEquals("Flat", EQService.currentPresetName);
        // The bottom of a slider is level -15 in the service too.
        ((SeekBar) view(BARS[0])).setProgress(0);
        assertEquals(-15, service.getBandLevel(0));
    }

    @Test
    public void onOffButtonTogglesEffectsAndGreysScreen() throws Exception {
        launch();
        click(R.id.eq_off_on_btn);
        assertFalse(service.isEnabled());
        assertFalse(effect("bassBoost").getEnabled());
        assertFalse(effect("virtualizer").getEnabled());
        // Index 0 is the first broadcast the app sent in this test, so turning off must send
        // ACTION_ENABLED_CHANGED before any other broadcast.
        assertEquals(EQService.ACTION_ENABLED_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        for (int bar : BARS) {
            assertFalse(view(bar).isEnabled());
        }
        assertFalse(view(R.id.bassRotatView).isEnabled());
        click(R.id.eq_off_on_btn);
        assertTrue(service.isEnabled());
        assertTrue(effect("virtualizer").getEnabled());
        for (int bar : BARS) {
            assertTrue(view(bar).isEnabled());
        }
        assertTrue(view(R.id.bassRotatView).isEnabled());
    }

    @Test
    public void restartedServiceRestoresStoredSettings() {
        launch();
        ((SeekBar) view(R.id.eq_bar3)).setProgress(8);
        service.setBassLevel(600);
        service.setVirtualizerLevel(300);
        click(R.id.eq_off_on_btn);
        // Destroying the service and building a new instance leaves only what was stored, so the
        // asserts below show that the levels, strengths, off state and User preset persist.
        serviceController.destroy();
        EQService restarted = Robolectric.buildService(EQService.class).create().get();
        assertEquals(-7, restarted.getBandLevel(2));
        assertEquals(600, restarted.getBassLevel());
        assertEquals(300, restarted.getVirtualizerLevel());
        assertFalse(restarted.isEnabled());
        assertEquals("User", EQService.currentPresetName);
    }

    @Test
    public void stopActionFinishesOpenScreen() {
        launch();
        serviceController.withIntent(new Intent(app, EQService.class).setAction(EQService.ACTION_STOP_SERVICE))
                .startCommand(0, 2);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(EQService.ACTION_FINISH, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
        assertEquals("Equalizer stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressCloseStopsServiceAndFinishes() {
        launch();
        // Clearing the started services leaves only what the long press starts.
        shadowOf(app).clearStartedServices();
        view(R.id.close_btn).performLongClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(EQService.ACTION_STOP_SERVICE, stop.getAction());
        assertEquals(EQService.class.getName(), stop.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicStateSwapsPlayButtonForControls() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setIsMusicActive(true);
        // A full second of looper time, rather than idle's 100 ms, is given for the button swap to
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.full).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.moreVisualBtn).getVisibility());
        shadowOf(am).setIsMusicActive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void bootStartsServiceOnlyWhenAsked() {
        shadowOf(app).clearStartedServices();
        // Without auto_start_on_boot set, the boot broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start_on_boot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(EQService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void foreignBinderShowsConnectError() {
        // Registering a plain Binder replaces the service's binder from startService, so the
        // activity cannot use what it receives and shows a toast starting with the connect error
        // text.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EQService.class), new Binder());
        launch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connect to the service"));
    }


    private AudioEffect effect(String name) throws Exception {
        // Fetches an effect field by name, such as bassBoost or virtualizer, through reflection so
        // its enabled state can be checked.
        java.lang.reflect.Field field = EQService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (AudioEffect) field.get(service);
    }
}
