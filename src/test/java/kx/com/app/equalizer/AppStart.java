/*
 * Launches EQActivity from the launcher intent and writes a text summary of the first screen to
 * target/app-start.txt, plus a PNG of the window when Robolectric draws natively. The summary
 * gives the page shown, each band's name and level, the preset label, the volume against
 * EQService.maxVolume and whether the service's equalizer is on.
 */
package kx.com.app.equalizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ViewAnimator;

import bassbooster.music.equalizerpro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the launcher would (run by the README's start command, not by the test
 * run): saves what it shows as target/app-start.txt and, where the pom turns on Robolectric's
 * native graphics (x86_64), the window as target/app-start.png.
 */
@Config(qualifiers = "w411dp-h891dp")
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        File png = new File("target/app-start.png");
        // Drawing the decor view gives real pixels only in native graphics mode, so no PNG is
        // written otherwise; the summary's screenshot line only checks whether the file exists.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ViewAnimator flipper = view(R.id.viewFlipper);
        StringBuilder state = new StringBuilder("page shown: ");
        // The audio page is the one holding eq_btn, the button that flips to the equalizer; any
        // other current page is reported as the equalizer.
        state.append(flipper.getCurrentView().findViewById(R.id.eq_btn) != null ? "audio" : "equalizer");
        int[] tops = {R.id.bar1_top_tv, R.id.bar2_top_tv, R.id.bar3_top_tv, R.id.bar4_top_tv, R.id.bar5_top_tv};
        state.append("\nbands:");
        for (int i = 0; i < 5; i++) {
            // Each band is written as its top label, then '=', then its level from LEVELS, in band
            // order.
            state.append(' ').append(text(tops[i])).append('=').append(text(LEVELS[i]));
        }
        state.append("\npreset: ").append(text(R.id.preset_tv));
        state.append("\nvolume: ").append(text(R.id.volume_tv)).append(" of ").append(EQService.maxVolume);
        state.append("\nequalizer on: ").append(service.isEnabled());
        state.append("\nscreenshot: ").append(png.exists() ? png.getAbsolutePath() : "none (native graphics are off here)");
        try (FileOutputStream out = new FileOutputStream("target/app-start.txt")) {
            out.write((state + "\n").getBytes("UTF-8"));
        }
    }

}
