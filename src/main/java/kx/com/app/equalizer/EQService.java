/*
 * Creates an equalizer, a bass boost and a virtualizer in onCreate, sets each from the stored
 * values, and only then starts the foreground notification and the music poll. The binder returned
 * by onBind forwards every interface call to the public getters and setters below. Each setter
 * changes the live effect first and then saves the value, so a restart brings the same settings
 * back. A stop action releases the effects, broadcasts ACTION_FINISH and stops the service. Static
 * fields such as running, maxVolume and currentPresetName are shared as plain statics with the
 * rest of the app.
 */
package kx.com.app.equalizer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import bassbooster.music.equalizerpro.R;

import unnamed.EqualizerService;
import unnamed.ServiceBinder;

/**
 * Holds the audio effects on the output mix (session 0), keeps their settings in its own
 * preferences and runs in the foreground with an ongoing notification.
 */
public class EQService extends Service {
    /**
     * Each action is prefixed with the package so it does not collide with other apps' actions;
     * broadcast() also limits delivery to this package.
     */
    public static final String ACTION_FINISH = ServiceBinder.packagePrefix + ".ACTION_FINISH";
    public static final String ACTION_ENABLED_CHANGED = ServiceBinder.packagePrefix + ".ACTION_ENABLED_CHANGED";
    public static final String ACTION_MUSIC_STATE = ServiceBinder.packagePrefix + ".ACTION_MUSIC_STATE";
    public static final String ACTION_STOP_SERVICE = ServiceBinder.packagePrefix + ".ACTION_STOP_SERVICE";

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static boolean running = false;
    public static boolean connecting = false;
    public static boolean connected = false;
    public static String currentPresetName;
    /**
     * Read from the music stream in onCreate; it is the upper bound for setVolume.
     */
    public static int maxVolume;
    /**
     * The platform strength range for BassBoost and Virtualizer is 0..1000, which these two
     * defaults match.
     */
    public static int maxBassLevel = 1000;
    public static int maxVirtualizerLevel = 1000;
    public static int visualizerMode = 0;

    private static final int BANDS = 5;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "EQService";
    private static final long POLL_INTERVAL = 1000;

    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    /**
     * releaseEffects can be reached from both the stop action and onDestroy; this flag makes the
     * second call do nothing.
     */
    private boolean released = false;
    private AudioManager audioManager;
    private SharedPreferences prefs;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last state that was broadcast. It starts false, so music already playing at start is
     * announced on the first poll.
     */
    private boolean musicActive = false;
    private final Runnable musicPoll = new Runnable() {
        @Override
        public void run() {
            boolean active = audioManager.isMusicActive();
            // Broadcasts only when the state changes, not on every poll.
            if (active != musicActive) {
                musicActive = active;
                broadcast(ACTION_MUSIC_STATE);
            }
            // Posts itself again every second until onDestroy removes it.
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    /**
     * Each method is a direct call into the service object, so all calls share the effects and the
     * preferences.
     */
    private final IBinder binder = new EqualizerService.EqualizerServiceStub() {
        @Override
        public int getBandLevel(int band) {
            return EQService.this.getBandLevel(band);
        }

        @Override
        public void setBandLevel(int band, int level) {
            EQService.this.setBandLevel(band, level);
        }

        @Override
        public String[] getBandNames() {
            return EQService.this.getBandNames();
        }

        @Override
        public void setCustomized(boolean customized) {
            EQService.this.setCustomized(customized);
        }

        @Override
        public int getVolume() {
            return EQService.this.getVolume();
        }

        @Override
        public void setVolume(int volume) {
            EQService.this.setVolume(volume);
        }

        @Override
        public int getBassLevel() {
            return EQService.this.getBassLevel();
        }

        @Override
        public void setBassLevel(int level) {
            EQService.this.setBassLevel(level);
        }

        @Override
        public int getVirtualizerLevel() {
            return EQService.this.getVirtualizerLevel();
        }

        @Override
        public void setVirtualizerLevel(int level) {
            EQService.this.setVirtualizerLevel(level);
        }

        @Override
        public boolean isEnabled() {
            return EQService.this.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            EQService.this.setEnabled(enabled);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        prefs = getSharedPreferences("EQService", MODE_PRIVATE);

        // Session 0 attaches to the output mix, and priority 0 is the normal priority.
        equalizer = new Equalizer(0, 0);
        bassBoost = new BassBoost(0, 0);
        virtualizer = new Virtualizer(0, 0);

        // Every stored value is applied at once, so the effects always hold a value.
        for (int i = 0; i < BANDS; i++) {
            // The preferences keep band levels in screen units, and the effect takes millibels;
            // for example, a stored 6 becomes 600 mB, or 6 dB.
            equalizer.setBandLevel((short) i, (short) (prefs.getInt("band" + i, 0) * 100));
        }
        bassBoost.setStrength((short) prefs.getInt("bass", 0));
        virtualizer.setStrength((short) prefs.getInt("virtualizer", 0));
        // Enabled is true when nothing was ever saved.
        applyEnabled(prefs.getBoolean("enabled", true));
        // The notification text built on the next line uses this name, so it must be set first.
        currentPresetName = prefs.getString("preset", getString(R.string.user));

        startForeground(NOTIFICATION_ID, buildNotification());
        handler.post(musicPoll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other start, or a null intent after a sticky restart, only keeps the service
        // running.
        if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            releaseEffects();
            broadcast(ACTION_FINISH);
            stopForeground(true);
            stopSelf();
        }
        // With START_STICKY the system recreates the service after a kill, and onCreate then
        // restores the saved values.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Removes the poll first so it cannot run after the effects are released.
        handler.removeCallbacks(musicPoll);
        releaseEffects();
        super.onDestroy();
    }

    public int getBandLevel(int band) {
        // Integer division truncates; for example, 650 mB reads back as 6.
        return equalizer.getBandLevel((short) band) / 100;
    }

    public void setBandLevel(int band, int level) {
        equalizer.setBandLevel((short) band, (short) (level * 100));
        // The screen-unit level is saved, not the millibel value.
        prefs.edit().putInt("band" + band, level).apply();
    }

    public String[] getBandNames() {
        String[] names = new String[BANDS];
        for (int i = 0; i < BANDS; i++) {
            // Labels come from the device's centre frequencies, so they can differ between
            // devices.
            names[i] = formatFrequency(equalizer.getCenterFreq((short) i));
        }
        return names;
    }

    public void setCustomized(boolean customized) {
        // Saves the static currentPresetName, so callers must set that name before calling this.
        prefs.edit().putBoolean("customized", customized).putString("preset", currentPresetName).apply();
        // Refreshes the notification so its text shows the saved preset name.
        updateNotification();
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // A flag of 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getBassLevel() {
        return bassBoost.getRoundedStrength();
    }

    public void setBassLevel(int level) {
        bassBoost.setStrength((short) level);
        prefs.edit().putInt("bass", level).apply();
    }

    public int getVirtualizerLevel() {
        return virtualizer.getRoundedStrength();
    }

    public void setVirtualizerLevel(int level) {
        virtualizer.setStrength((short) level);
        prefs.edit().putInt("virtualizer", level).apply();
    }

    public boolean isEnabled() {
        // Only the equalizer is asked, because applyEnabled always switches all three effects
        // together.
        return equalizer.getEnabled();
    }

    public void setEnabled(boolean enabled) {
        applyEnabled(enabled);
        prefs.edit().putBoolean("enabled", enabled).apply();
        // Other screens learn about the change through this broadcast.
        broadcast(ACTION_ENABLED_CHANGED);
    }

    private void applyEnabled(boolean enabled) {
        equalizer.setEnabled(enabled);
        bassBoost.setEnabled(enabled);
        virtualizer.setEnabled(enabled);
    }

    private void releaseEffects() {
        if (released) {
            return;
        }
        released = true;
        equalizer.release();
        bassBoost.release();
        virtualizer.release();
    }

    /** Centre frequency in milliHertz to a label: 60000 gives "60Hz", 3600000 gives "3.6kHz". */
    private static String formatFrequency(int milliHertz) {
        // Integer division drops the sub-hertz part; for example, 999999 mHz gives 999, which
        // stays in Hz.
        int hertz = milliHertz / 1000;
        if (hertz < 1000) {
            return hertz + "Hz";
        }
        // Rounds to tenths of a kHz; for example, 3650 Hz gives 36.5, which rounds to 37, or
        // "3.7kHz".
        int tenths = Math.round(hertz / 100f);
        // Whole kHz have no decimal; for example, 14000 Hz gives 140 tenths, or "14kHz".
        if (tenths % 10 == 0) {
            return (tenths / 10) + "kHz";
        }
        return (tenths / 10) + "." + (tenths % 10) + "kHz";
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    private void updateNotification() {
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // From Android O, a notification needs a channel. Low importance shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(ServiceBinder.packagePrefix + ".EQActivity").setPackage(getPackageName());
        // The intent opens the app's EQActivity through its action name, limited to this package.
        // FLAG_IMMUTABLE is needed on recent Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(R.mipmap.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(currentPresetName)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
    }
}
