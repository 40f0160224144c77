/*
 * Robolectric tests of the main activity's page flipper, its settings screen, its record-audio
 * permission flow and its window flags. Each test sets up preferences, granted permissions or the
 * music-active state first, because the activity reads them when launch() starts it. Two helpers
 * serve the tests: deny() feeds a permission denial and accepts the dialog that follows, and
 * onAudioPage() reports which flipper page is showing.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ViewAnimator;

import bassbooster.music.equalizerpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {
    /**
     * The five preference keys that the settings screen must show as checkboxes; the loop passes
     * each key as the assertion message, so a failure names the missing key.
     */
    private static final String[] KEYS = {"enable_vibration", "start_equalizer_from_notification",
            "start_equalizer_first", "auto_start_on_boot", "enable_reverb"};

    @Test
    public void eqAndBackButtonsFlipThePages() {
        launch();
        // The activity opens on the page that holds eq_btn; eq_btn flips to the page with
        // back_btn, and back_btn flips back.
        assertTrue(onAudioPage());
        click(R.id.eq_btn);
        assertFalse(onAudioPage());
        click(R.id.back_btn);
        assertTrue(onAudioPage());
    }

    @Test
    public void equalizerFirstSettingStillFlipsToAudioPage() {
        // commit() writes synchronously, so the flag is stored before launch() reads it and the
        // activity opens on the equalizer page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_equalizer_first", true).commit();
        launch();
        assertFalse(onAudioPage());
        click(R.id.back_btn);
        assertTrue(onAudioPage());
        click(R.id.eq_btn);
        assertFalse(onAudioPage());
    }

    @Test
    public void settingsButtonOpensSettingsWithItsFivePreferences() {
        // With the permission granted beforehand, launching does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        click(R.id.settings_btn);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the very intent the settings button started, extras included.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        for (String key : KEYS) {
            assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
        }
    }

    @Test
    public void turningReverbOffHidesTheLabelAtOnce() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.reverb).getVisibility());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference reverb = (CheckBoxPreference) settings.findPreference("enable_reverb");
        // Reverb is on by default, so one click turns it off.
        assertTrue(reverb.isChecked());
        ListView list = settings.getListView();
        // The row is found by position and clicked through the ListView, so the preference's own
        // click handling flips the box, as a user's tap would.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == reverb) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs work posted by the change so it reaches the still-running main activity, whose
        // label must hide without a relaunch.
        idle();
        assertFalse(reverb.isChecked());
        assertEquals(View.GONE, view(R.id.reverb).getVisibility());
    }

    @Test
    public void deniedRecordAudioExplainsAndOpensAppSettings() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        // Launching without the permission requests it at once with code 45.
        assertEquals(45, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(45, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // Denying that first request creates no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.visualizer_layout);
        // Tapping the visualizer area asks again, this time with code 44.
        assertEquals(44, shadow.getLastRequestedPermission().requestCode);
        // Without a rationale to show, accepting the dialog opens the app's system details page
        // for result 108, addressed by a package: URI.
        deny(44);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(108, forResult.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, forResult.intent.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), forResult.intent.getData());

        // Once the system reports a rationale should be shown, accepting the dialog requests the
        // permission again with code 45 instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        deny(44);
        assertEquals(45, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void systemBarsAndFullScreenVisualizer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Normally the root view fits the system windows, the status bar is transparent and
        // FLAG_FULLSCREEN is clear.
        assertTrue(content.getChildAt(0).getFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        click(R.id.full);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // In full screen the status bar turns opaque black.
        assertEquals(0xff000000, activity.getWindow().getStatusBarColor());
    }

    /**
     * Simulates a denied RECORD_AUDIO result for the given code, asserts that a dialog is up and
     * presses its positive button; idle() runs whatever that click posts.
     */
    private void deny(int requestCode) {
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean onAudioPage() {
        View page = ((ViewAnimator) view(R.id.viewFlipper)).getCurrentView();
        // Each page holds exactly one of the two buttons: eq_btn is absent exactly when back_btn
        // is present.
        assertEquals(page.findViewById(R.id.eq_btn) == null, page.findViewById(R.id.back_btn) != null);
        return page.findViewById(R.id.eq_btn) != null;
    }
}
