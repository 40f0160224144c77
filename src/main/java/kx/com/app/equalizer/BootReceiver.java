package kx.com.app.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/** Starts the service after boot when the user asked for it; the service restores its settings. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_start_on_boot", false)) {
            context.startService(new Intent(context, EQService.class));
        }
    }
}
