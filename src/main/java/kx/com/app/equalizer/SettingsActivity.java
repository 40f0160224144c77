package kx.com.app.equalizer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import bassbooster.music.equalizerpro.R;

/**
 * The preference screen of the keys EQActivity reads; its preference listener applies the
 * changes.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
