/*
 * Keeps the context and connection used to bind EQService so the same pair can be handed back to
 * unbind later. bind gives null when bindService refuses, and unbind does nothing for null, so a
 * failed bind can be passed straight to unbind.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import kx.com.app.equalizer.EQService;

public class ServiceBinder {
    public static final String packagePrefix = "bassbooster.music.equalizerpro";

    public static class ServiceBinding {
        public final Context context;
        public final ServiceConnection connection;

        public ServiceBinding(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /** Binds to EQService; returns null when the bind fails. */
    public static ServiceBinding bind(Context context, ServiceConnection connection) {
        // The flag is raised before bindService runs, so it stays raised even when the bind fails
        // and null is returned.
        EQService.connecting = true;
        Intent intent = new Intent(context, EQService.class);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        return new ServiceBinding(context, connection);
    }

    public static void unbind(ServiceBinding binding) {
        if (binding == null) {
            return;
        }
        binding.context.unbindService(binding.connection);
    }
}
