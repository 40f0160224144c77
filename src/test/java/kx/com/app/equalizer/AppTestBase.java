/*
 * Shared Robolectric set-up. Before each test it resets EQService statics, creates and starts a
 * real EQService and registers that service's binder, so the activity's bindService reaches it.
 * Subclasses then call launch, which sets up EQActivity and runs the main looper for 100 ms so
 * posted work, such as filling views from the service, finishes. view, text and click read and
 * drive the launched activity's views, so they need launch first.
 */
package kx.com.app.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import bassbooster.music.equalizerpro.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Stands for Android: creates and starts EQService, registers its binder for bindService, and
 * launches EQActivity until its views are filled from the service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * BARS and LEVELS list the five band sliders and their level labels in band order, so index i
     * in both arrays is the same band.
     */
    protected static final int[] BARS = {R.id.eq_bar1, R.id.eq_bar2, R.id.eq_bar3, R.id.eq_bar4, R.id.eq_bar5};
    protected static final int[] LEVELS = {R.id.bar1_bottom_tv, R.id.bar2_bottom_tv, R.id.bar3_bottom_tv,
            R.id.bar4_bottom_tv, R.id.bar5_bottom_tv};

    protected Application app;
    protected ServiceController<EQService> serviceController;
    protected EQService service;
    protected ActivityController<EQActivity> controller;
    protected EQActivity activity;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test in Robolectric's class loader.
        EQService.connected = false;
        EQService.visualizerMode = 0;
        // create followed by startCommand runs the service's start path, as startService would,
        // before the activity binds to it.
        serviceController = Robolectric.buildService(EQService.class).create().startCommand(0, 1);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EQService.class),
                service.onBind(new Intent()));
    }

    protected EQActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected EQActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(EQActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        // Runs the main-looper tasks due within 100 ms of simulated time; click relies on this so
        // the effects of a click are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }
}
