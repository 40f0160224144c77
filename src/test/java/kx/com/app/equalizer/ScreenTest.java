/*
 * Checks what EQActivity shows on launch and how its screen-level controls behave. Sliders,
 * labels, dials and the on/off image come from the service's state; the start action chooses
 * between the audio and equalizer pages; reverb leads to an upgrade dialog; play opens a music
 * player; back and close ask before exiting; the banner depends on a stored flag; the requested
 * orientation depends on screen size. A later launch in a test first destroys the earlier
 * activity, so the new one reads the changed state.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewAnimator;

import bassbooster.music.equalizerpro.R;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServiceBinder;

public class ScreenTest extends AppTestBase {
    @Test
    public void launchFillsEveryControlFromTheService() {
        service.setVolume(7);
        service.setBandLevel(0, 10);
        service.setBandLevel(1, 6);
        service.setBassLevel(500);
        launch();
        int[] names = {R.id.bar1_top_tv, R.id.bar2_top_tv, R.id.bar3_top_tv, R.id.bar4_top_tv, R.id.bar5_top_tv};
        for (int i = 0; i < 5; i++) {
            assertEquals(service.getBandNames()[i], text(names[i]));
        }
        assertEquals("10", text(R.id.bar1_bottom_tv));
        assertEquals("6", text(R.id.bar2_bottom_tv));
        // Level 10 shows as progress 25, because a slider's progress is the level plus 15.
        assertEquals(25, ((SeekBar) view(R.id.eq_bar1)).getProgress());
        // With the first band at 10, the second at 6 and the rest at 0, the label must read Bass.
        assertEquals("Bass", text(R.id.preset_tv));
        assertEquals("7", text(R.id.volume_tv));
        // Volume 7 maps onto the 270-degree sweep from 45; with 15 steps that is 45 + 7 / 15 · 270
        // = 171.
        assertEquals(45 + 7f / EQService.maxVolume * 270, ((RotatView) view(R.id.myRotatView)).getDegree(), 0.01f);
        assertTrue(view(R.id.volume_thumb).isEnabled());
        // Bass strength 500 is half of 1000, so the dial sits half the sweep, 135 degrees, past
        // the start.
        assertEquals(45 + 135, ((RotatView) view(R.id.bassRotatView)).getDegree(), 0.01f);
        assertEquals(R.drawable.eq_on, image(R.id.eq_off_on_btn));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void presetLabelIsFlatAtZeroElseUserAndOffStateGreysControls() {
        launch();
        assertEquals("Flat", text(R.id.preset_tv));
        // The first activity is destroyed before the service changes, so the second launch reads
        // the new state from scratch.
        controller.pause().stop().destroy();

        service.setBandLevel(2, 4);
        service.setBandLevel(4, -15);
        service.setEnabled(false);
        launch();
        assertEquals("User", text(R.id.preset_tv));
        assertEquals("4", text(R.id.bar3_bottom_tv));
        assertEquals("-15", text(R.id.bar5_bottom_tv));
        assertEquals(R.drawable.eq_off, image(R.id.eq_off_on_btn));
        assertFalse(view(R.id.eq_bar1).isEnabled());
        assertFalse(view(R.id.bassRotatView).isEnabled());
        assertFalse(view(R.id.volume_thumb).isEnabled());
    }

    @Test
    public void actionsPickTheFirstPage() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_equalizer_from_notification", true).commit();
        // With start_equalizer_from_notification set, only the .Volume action opens on the audio
        // page; the plain and .Bass actions start on the equalizer page.
        assertFalse(openedOnAudioPage(ServiceBinder.packagePrefix + ".EQActivity"));
        assertTrue(openedOnAudioPage(ServiceBinder.packagePrefix + ".EQActivity.Volume"));
        assertFalse(openedOnAudioPage(ServiceBinder.packagePrefix + ".EQActivity.Bass"));
    }

    @Test
    public void reverbOpensUpgradeDialog() {
        launch();
        click(R.id.reverb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isShowing());

        click(R.id.reverb);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=bassbooster.music.equalizerpro.pay", store.getDataString());
    }

    @Test
    public void playOpensMusicPlayerOrToastsWhenNone() {
        launch();
        click(R.id.play);
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(activity).getNextStartedActivity().getAction());

        // checkActivities makes startActivity fail when no activity resolves the intent, so the
        // second tap must show the toast instead.
        shadowOf(app).checkActivities(true);
        click(R.id.play);
        assertEquals("No music player found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndCloseAskBeforeExit() {
        launch();
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertFalse(activity.isFinishing());

        click(R.id.close_btn);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerOnlyInAdBuild() {
        launch();
        ViewGroup banner = view(R.id.adview);
        assertTrue(banner.getChildCount() == 1 && banner.getChildAt(0) instanceof AdView);
        // A configuration change replaces the banner, not adds one.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals(1, banner.getChildCount());
        controller.pause().stop().destroy();

        // Once the no-ad flag is stored in APP_BASE_INFOS, a new launch must leave the banner
        // container empty.
        app.getSharedPreferences("APP_BASE_INFOS", 0).edit().putBoolean("EQ_BASS_NO_AD_VERSION", true).commit();
        launch();
        assertEquals(0, ((ViewGroup) view(R.id.adview)).getChildCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletFollowsTheSensor() {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    private boolean openedOnAudioPage(String action) {
        // Destroys the activity from any earlier launch, so each action is judged on a fresh
        // activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        launch(new Intent(action));
        // The audio page is the one containing eq_btn.
        return ((ViewAnimator) view(R.id.viewFlipper)).getCurrentView().findViewById(R.id.eq_btn) != null;
    }

    private int image(int id) {
        // Compares drawables by the resource id they were created from, read through the
        // drawable's shadow.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

}
