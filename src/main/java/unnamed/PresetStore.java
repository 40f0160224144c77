/*
 * An SQLite helper for the presets database. It creates the table and fills it with ready-made
 * presets when the database is first created. Reads turn rows into Preset objects in insertion
 * order. Writes find rows by name, so a preset's name is its key.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The presets, kept in SQLite with unique names. Adding or renaming onto a taken name throws
 * SQLiteConstraintException, whose message starts with "UNIQUE".
 */
public class PresetStore extends SQLiteOpenHelper {
    /**
     * A preset's name and its levels are at the same index in this array and in READY_LEVELS.
     */
    private static final String[] READY_NAMES = {"Flat", "Bass", "Rock", "Pop", "Jazz", "Classical", "Vocal"};
    /**
     * Each row holds five band levels in screen units.
     */
    private static final int[][] READY_LEVELS = {
            {0, 0, 0, 0, 0},
            {10, 6, 0, 0, 0},
            {8, 4, -4, 4, 8},
            {-2, 4, 8, 4, -2},
            {6, 2, -2, 4, 6},
            {8, 4, -2, 4, 6},
            {-4, 2, 8, 6, 0}};

    public PresetStore(Context context) {
        // With version 1, onCreate runs only when the database file does not exist yet.
        super(context, "presets.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on name makes duplicate names fail.
        db.execSQL("CREATE TABLE presets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE,"
                + " band0 INTEGER, band1 INTEGER, band2 INTEGER, band3 INTEGER, band4 INTEGER)");
        for (int i = 0; i < READY_NAMES.length; i++) {
            int[] l = READY_LEVELS[i];
            // insertOrThrow would fail here if two ready-made names were the same.
            db.insertOrThrow("presets", null, values(READY_NAMES[i], l[0], l[1], l[2], l[3], l[4]));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Preset> getPresets() {
        List<Preset> presets = new ArrayList<>();
        // Sorting by _id returns the ready-made presets first, then user presets in the order they
        // were added.
        Cursor c = getReadableDatabase().query("presets", new String[]{"name", "band0", "band1", "band2", "band3", "band4"},
                null, null, null, null, "_id");
        while (c.moveToNext()) {
            Preset p = new Preset();
            p.setName(c.getString(0));
            p.setBand0(c.getInt(1));
            p.setBand1(c.getInt(2));
            p.setBand2(c.getInt(3));
            p.setBand3(c.getInt(4));
            p.setBand4(c.getInt(5));
            presets.add(p);
        }
        // The cursor is closed only after every row has been read.
        c.close();
        return presets;
    }

    public void addPreset(Preset preset) {
        // Throws if the name is already in use.
        getWritableDatabase().insertOrThrow("presets", null, values(preset.getName(), preset.getBand0(), preset.getBand1(),
                preset.getBand2(), preset.getBand3(), preset.getBand4()));
    }

    /** Renames the stored preset named preset.getName() to newName and stores the preset's levels. */
    public void updatePreset(Preset preset, String newName) {
        // If no row has the old name, nothing changes and no error is raised.
        getWritableDatabase().update("presets", values(newName, preset.getBand0(), preset.getBand1(), preset.getBand2(),
                preset.getBand3(), preset.getBand4()), "name = ?", new String[]{preset.getName()});
    }

    public void deletePreset(Preset preset) {
        // Deleting a name that is not stored does nothing.
        getWritableDatabase().delete("presets", "name = ?", new String[]{preset.getName()});
    }

    /**
     * The keys must match the column names used in onCreate.
     */
    private static ContentValues values(String name, int band0, int band1, int band2, int band3, int band4) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("band0", band0);
        v.put("band1", band1);
        v.put("band2", band2);
        v.put("band3", band3);
        v.put("band4", band4);
        return v;
    }
}
