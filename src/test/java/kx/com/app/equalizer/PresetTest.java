/*
 * Exercises the preset popup opened from the preset label on the equalizer page. Picking a row
 * applies its five band levels; the save button, hidden while the label reads Flat and shown once
 * it reads User, stores the current levels under a new or replaced name; long-pressing a row opens
 * a dialog to rename or delete it. Results are read back through PresetStore and the label, and
 * toasts carry the name checks. The tests rely on stored presets named Flat, Vocal, Rock and Pop
 * on a fresh install, with Rock at [8, 4, -4, 4, 8].
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import bassbooster.music.equalizerpro.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Preset;
import unnamed.PresetStore;

public class PresetTest extends AppTestBase {
    @Test
    public void pickingPresetAppliesAllFiveBands() {
        start();
        assertEquals("Flat", label());
        PopupWindow popup = openPresets();
        assertEquals(View.GONE, saveButton(popup).getVisibility());
        row(popup, "Vocal", false);
        int[] vocal = {-4, 2, 8, 6, 0};
        for (int b = 0; b < 5; b++) {
            assertEquals(vocal[b], service.getBandLevel(b));
            // A slider's progress is the level plus 15, so level -4 shows as progress 11 and 8 as
            // 23.
            assertEquals(vocal[b] + 15, ((SeekBar) view(BARS[b])).getProgress());
            assertEquals("" + vocal[b], ((TextView) view(LEVELS[b])).getText().toString());
        }
        assertEquals("Vocal", label());
        assertFalse(popup.isShowing());
    }

    @Test
    public void savingCurrentLevelsAsPreset() {
        start();
        ((SeekBar) view(R.id.eq_bar1)).setProgress(20);
        assertEquals("User", label());
        Dialog dialog = openSaveDialog();
        tap(dialog, R.id.save);
        assertEquals("Please enter a preset name", ShadowToast.getTextOfLatestToast());
        name(dialog).setText("Rock");
        // Rock already exists, so saving opens a replace prompt; cancelling it must leave Rock's
        // stored levels as they were.
        tap(dialog, R.id.save);
        Dialog replace = ShadowDialog.getLatestDialog();
        tap(replace, R.id.cancel);
        assertFalse(replace.isShowing());
        assertEquals("[8, 4, -4, 4, 8]", stored("Rock"));
        name(dialog).setText("Mine");
        tap(dialog, R.id.save);
        assertFalse(dialog.isShowing());
        assertEquals("Mine", label());
        assertEquals("[5, 0, 0, 0, 0]", stored("Mine"));

        ((SeekBar) view(R.id.eq_bar2)).setProgress(25);
        dialog = openSaveDialog();
        name(dialog).setText("Mine");
        tap(dialog, R.id.save);
        tap(ShadowDialog.getLatestDialog(), R.id.replace);
        assertFalse(dialog.isShowing());
        assertEquals("[5, 10, 0, 0, 0]", stored("Mine"));
        assertEquals("Mine", label());
    }

    @Test
    public void longPressRenamesOrDeletesPreset() {
        start();
        // Deleting Rock while the label shows Flat leaves the label unchanged.
        tap(row(openPresets(), "Rock", true), R.id.delete);
        assertNull(stored("Rock"));
        assertEquals("Flat", label());
        Dialog edit = row(openPresets(), "Flat", true);
        EditText name = name(edit);
        // Pop already exists, so the rename is refused with a toast, the dialog stays open and the
        // label is unchanged.
        name.setText("Pop");
        tap(edit, R.id.save);
        assertEquals("A preset with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        assertEquals("Flat", label());
        name.setText("");
        tap(edit, R.id.save);
        assertEquals("Please enter a preset name", ShadowToast.getTextOfLatestToast());
        // Renaming the preset the label shows moves the label to the new name and removes the old
        // entry from the store.
        name.setText("Zero");
        tap(edit, R.id.save);
        assertFalse(edit.isShowing());
        assertEquals("Zero", label());
        assertNull(stored("Flat"));
        assertEquals("[0, 0, 0, 0, 0]", stored("Zero"));
        // Deleting the preset the label shows turns the label to User, which brings the save
        // button back.
        tap(row(openPresets(), "Zero", true), R.id.delete);
        assertNull(stored("Zero"));
        assertEquals("User", label());
        assertEquals(View.VISIBLE, saveButton(openPresets()).getVisibility());
    }

    /** Launches and flips to the equalizer page, where the preset label is. */
    private void start() {
        launch();
        click(R.id.eq_btn);
    }

    private String label() {
        return ((TextView) view(R.id.preset_tv)).getText().toString();
    }

    private PopupWindow openPresets() {
        click(R.id.preset_tv);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private View saveButton(PopupWindow popup) {
        return popup.getContentView().findViewById(R.id.save_user);
    }

    private Dialog openSaveDialog() {
        View save = saveButton(openPresets());
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps or long-presses the row showing name; returns the latest dialog. */
    private Dialog row(PopupWindow popup, String name, boolean longPress) {
        ListView list = popup.getContentView().findViewById(R.id.preset_list);
        // Rows are built on demand with getView and matched on their text, so a row need not be on
        // screen; the adapter position also serves as the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row).getText().toString())) {
                if (longPress) {
                    // The long-click listener is called directly, while a tap goes through
                    // performItemClick.
                    list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                } else {
                    list.performItemClick(row, i, i);
                }
                idle();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private EditText name(Dialog dialog) {
        return dialog.findViewById(R.id.rename_etv);
    }

    /** The stored levels of the named preset, or null. */
    private String stored(String name) {
        for (Preset p : new PresetStore(app).getPresets()) {
            if (p.getName().equals(name)) {
                return Arrays.toString(new int[]{p.getBand0(), p.getBand1(), p.getBand2(), p.getBand3(), p.getBand4()});
            }
        }
        return null;
    }
}
