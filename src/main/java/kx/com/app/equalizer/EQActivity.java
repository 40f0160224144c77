/*
 * Runs the equalizer screen: five band seek bars, bass, virtualizer and volume knobs, a preset
 * list and an audio visualizer, all backed by an EqualizerService obtained through ServiceBinder.
 * onCreate picks a layout from the launch action and preferences, wires the views in initViews,
 * binds a first connection and posts layoutWaiter, which after layout swaps to a second connection
 * whose onServiceConnected copies the service state into the controls. From then on, control
 * listeners push changes to the service, while serviceReceiver and VolumeReceiver pull service and
 * system changes back into the views. Visualizer mode lives in the static EQService.visualizerMode
 * and is applied by changeVisualizer, and the visualizer overlay buttons hide through a delayed
 * message on messageHandler. When a button shows an interstitial ad, pendingAdView records which
 * action onAdClosed runs afterwards.
 */
package kx.com.app.equalizer;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import bassbooster.music.equalizerpro.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import kx.com.app.equalizer.visualizer.VisualizerView;

import net.coocent.tool.visualizer.VisualizerActivity;

import unnamed.AdEventListener;
import unnamed.AdsHelper;
import unnamed.BarRenderer;
import unnamed.DotRenderer;
import unnamed.EqualizerService;
import unnamed.EventTracker;
import unnamed.LineRenderer;
import unnamed.PermissionUtil;
import unnamed.Preset;
import unnamed.PresetAdapter;
import unnamed.PresetStore;
import unnamed.PromotionItem;
import unnamed.PromotionListener;
import unnamed.ServiceBinder;
import unnamed.SystemUiHelper;
import unnamed.ViewFlipAnimator;
import unnamed.WaveRenderer;

/**
 * onClick tells buttons apart by comparing the clicked view with stored fields, so every button it
 * handles must be kept in a field and registered with this activity as its listener. The class
 * also receives preference changes, loaded promotions and the showAdOrFinish request through the
 * interfaces it implements.
 */
@SuppressLint("NewApi")
public class EQActivity extends Activity implements OnSharedPreferenceChangeListener, View.OnClickListener, PromotionListener, AdEventListener {
    /**
     * Separate private preferences file, read once in onCreate only to get the no-ad flag into
     * noAdVersion.
     */
    private SharedPreferences appPrefs;

    /**
     * Static, so one value is shared by every instance of this activity. onCreate and
     * onSharedPreferenceChanged refresh it from preferences, and the service connection and
     * preference listener use it to show or hide reverbText.
     */
    public static boolean reverbEnabled = true;
    public static boolean autoStartOnBoot = false;

    private AudioManager audioManager;
    AdView adView;
    /**
     * Stays null in the no-ad version, so every use first checks for null and then checks isLoaded
     * before calling show.
     */
    InterstitialAd interstitialAd;
    private RotatView bassRotat;
    private RotatView virtualizerRotat;
    private TextView volumeText;
    private TextView reverbText;
    private TextView bar1BottomText;
    private TextView bar2BottomText;
    private TextView bar3BottomText;
    private TextView bar4BottomText;
    private TextView bar5BottomText;
    private TextView presetText;
    private TextView bar1TopText;
    private TextView bar2TopText;
    private TextView bar3TopText;
    private TextView bar4TopText;
    private TextView bar5TopText;
    private ListView presetList;
    private TextView saveUserButton;
    private View backButton;
    private View eqButton;
    private View settingsButton;
    private View closeButton;
    private View promotionView;
    private View fullButton;
    private View unfullButton;
    private View moreVisualButton;
    private ImageView promotionIcon;
    private TextView promotionInfo;
    private ImageView eqToggleButton;
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private SeekBar seekBar3;
    private SeekBar seekBar4;
    private SeekBar seekBar5;
    /**
     * The five band backgrounds get vertical margins in layoutWaiter equal to the seek bar thumb
     * padding, so they line up with the range the thumb actually travels.
     */
    private View bar1Bg;
    private View bar2Bg;
    private View bar3Bg;
    private View bar4Bg;
    private View bar5Bg;
    private ViewAnimator viewFlipper;
    private VisualizerView visualizerView;

    private RotatView volumeRotat;
    /**
     * Display-only mirror of the volume knob: its touch listener in initViews swallows every
     * event, and its degree is set each time volumeRotat, the service connection or VolumeReceiver
     * moves the volume.
     */
    private RotatView volumeThumbRotat;

    /**
     * The level arcs draw the filled part of each knob's ring by degree, while the *BgArc views
     * are set to a full 360 degrees in initViews and act as the background ring.
     */
    ArcProgressView volumeArc;
    ArcProgressView volumeLevelBgArc;
    ArcProgressView bassLevelBgArc;
    ArcProgressView bassLevelArc;
    ArcProgressView virtualizerLevelArc;
    ArcProgressView virtualizerLevelBgArc;

    RelativeLayout bar1Layout;

    Vibrator vibrator;
    SharedPreferences prefs;
    /**
     * True when the current band levels match no stored preset and the label shows the User
     * string. showPresetPopup shows the save button only in that case.
     */
    boolean customPreset = false;

    private PopupWindow visualizerPopup;
    /**
     * Both popups are rebuilt from their layouts each time they are opened, so these fields only
     * hold the most recent instance.
     */
    private PopupWindow presetPopup;

    /**
     * Loaded in onCreate before initViews because the seek bar listeners and the service
     * connection compare live band levels against this list. showPresetPopup reloads it from
     * presetStore each time the list is opened.
     */
    private List<Preset> presets;
    private PresetStore presetStore;

    private Dialog payDialog;
    private Button payCancelButton;
    private Button payConfirmButton;

    private VolumeReceiver volumeReceiver;

    /**
     * Last volume level pushed to or read from the service. The volume knob listener calls
     * setVolume only when the truncated new level differs from this value, which limits service
     * calls and haptic ticks to level changes.
     */
    float currentVolume;
    /**
     * bassValue and virtualizerValue hold the knob position as a step from 0 to 12. A new step
     * triggers a short vibration; for example, a bass level at a quarter of maxBassLevel gives
     * step 3.
     */
    int bassValue;
    int virtualizerValue;

    /**
     * Stays false until layoutWaiter reads the enable_vibration preference, whose default there is
     * true, so no haptic feedback fires before layout finishes.
     */
    private boolean vibrationEnabled = false;
    private boolean startFromNotification = false;
    private boolean startEqualizerFirst = false;
    /**
     * Null until a connection delivers a binder, and set back to null when the UI connection
     * reports a disconnect. The band, knob and toggle listeners call into it, so they only work
     * once a connection is up.
     */
    private EqualizerService equalizerService = null;
    /**
     * The first binding exists only until layoutWaiter runs, which unbinds it and creates the UI
     * binding. onDestroy unbinds only the UI binding.
     */
    private ServiceBinder.ServiceBinding serviceBinding;
    private ServiceBinder.ServiceBinding serviceBindingWithUi;
    /**
     * Set when onCreate starts on an equalizer layout, so flipViewer animates in the opposite
     * direction and the flip away from that first page looks consistent.
     */
    private boolean reverseFlip = false;
    private boolean noAdVersion = false;
    /**
     * fullButtonShown tracks the overlay buttons on the inline visualizer and popupVisualizerShown
     * the unfull button in the full-screen popup. The visualizer click handler reads both to
     * decide whether a tap changes mode.
     */
    private boolean fullButtonShown = false;
    private boolean popupVisualizerShown = false;
    /**
     * Set by onActivityResult for request 101. onResume then rebuilds the inline visualizer after
     * a delay.
     */
    boolean visualizerReturned = false;
    /**
     * Raised while a preset is applied band by band, so onProgressChanged skips its preset
     * matching until all five bands are set.
     */
    boolean suppressPresetCheck = false;
    /**
     * A tap cycles the visualizer mode only when the audio permission is granted and the overlay
     * buttons are already visible. The first tap on a hidden overlay is consumed by
     * visualizerTouchListener and only reveals the buttons.
     */
    private View.OnClickListener visualizerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Event tracking is wrapped so that a failure, or a missing class at runtime
                // (NoClassDefFoundError), cannot stop the click from being handled.
                EventTracker.trackEvent(EQActivity.this, "mVisualizerListener");
            } catch (Exception | NoClassDefFoundError ex) {
            }
            // On Android 6.0 and later the visualizer needs RECORD_AUDIO at runtime. Without it
            // the tap only starts the permission request with code 44, and
            // onRequestPermissionsResult rebuilds the visualizer if the user grants it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasAudioPermission = PermissionUtil.checkPermission(EQActivity.this, permission.RECORD_AUDIO);
                if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestPermissions(EQActivity.this ,
                            new String[]{permission.RECORD_AUDIO} , recordPermissionRequest);
                } else {
                    // With no popup showing, a tap changes mode only while music plays (the play
                    // button is gone) and the full-screen button is visible. With the popup
                    // showing, it needs the unfull button to be visible.
                    if (visualizerPopup == null || !visualizerPopup.isShowing()) {
                        if (playButton.getVisibility() == View.GONE && fullButtonShown) {
                            changeVisualizer(v);
                        }
                    } else if (popupVisualizerShown) {
                        changeVisualizer(v);
                    }
                }
            } else {
                if (visualizerPopup == null || !visualizerPopup.isShowing()) {
                    if (playButton.getVisibility() == View.GONE && fullButtonShown) {
                        changeVisualizer(v);
                    }
                } else if (popupVisualizerShown) {
                    changeVisualizer(v);
                }
            }
        }
    };
    /**
     * Every touch restarts the three-second hide timer when controls are visible. Returning false
     * in that case lets the click listener run as well, so a tap can switch the visualizer mode.
     */
    private View.OnTouchListener visualizerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (popupVisualizerShown) {
                cancelHideControls();
                scheduleHideControls();
            } else if (fullButtonShown) {
                cancelHideControls();
                scheduleHideControls();
            } else {
                // When the controls are hidden, ACTION_DOWN reveals them: the full-screen and
                // more-visualizers buttons on the inline view while music plays, or the unfull
                // button when the popup is showing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (playButton.getVisibility() == View.GONE && fullButton.getVisibility() == View.GONE) {
                        fullButton.setVisibility(View.VISIBLE);
                        fullButtonShown = true;
                        Animation view_show = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
                        fullButton.startAnimation(view_show);
                        moreVisualButton.setVisibility(View.VISIBLE);
                        moreVisualButton.startAnimation(view_show);
                    }
                    if (visualizerPopup != null && visualizerPopup.isShowing() && unfullButton.getVisibility() == View.GONE) {
                        unfullButton.setVisibility(View.VISIBLE);
                        popupVisualizerShown = true;
                        Animation view_show = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
                        unfullButton.startAnimation(view_show);
                    }
                    cancelHideControls();
                    scheduleHideControls();
                }
                // Returning true consumes every event of this gesture, so the tap that reveals the
                // controls never reaches visualizerClickListener and does not change the mode.
                return true;
            }
            return false;
        }
    };
    ImageView playButton;

    /**
     * Message what 1 is the delayed hide request posted by scheduleHideControls. Any other code
     * falls through to the default handling.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    hideControls();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };
    Handler handler = new Handler();
    // Waits until the main view has been laid out, then aligns the band backgrounds and binds the UI service connection.
    Runnable layoutWaiter = new Runnable() {
        @Override
        public void run() {
            // Polls every 50 ms until the view flipper has a non-zero size. After that the seek
            // bar thumbs have bounds, and the service state can be shown on measured views.
            View mainView = findViewById(R.id.viewFlipper);

            if (mainView != null && mainView.getWidth() > 0 && mainView.getHeight() > 0) {
                // Removing the callback guards against a second pending post of this runnable
                // running the binding swap again.
                handler.removeCallbacks(this);

                vibrationEnabled = prefs.getBoolean("enable_vibration", true);

                int seekbarPadding = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Half the thumb width becomes the horizontal seek bar padding and the
                    // background margin. For example, a 24 px thumb gives 12. A thumb with no
                    // bounds yet reports 0, and the dimension resource is used instead.
                    seekbarPadding = seekBar1.getThumb().getBounds().width() / 2;
                    if (seekbarPadding == 0) {
                        // Converts the resource dimension with the display density and rounds it
                        // by adding 0.5 before truncating. For example, 8 times density 1.5 is
                        // 12.0, plus 0.5 gives 12.5, which truncates to 12.
                        seekbarPadding = (int) ((getResources().getDimension(R.dimen.seekbar_verticalPadding) * getResources().getDisplayMetrics().density) + 0.5f);
                    }
                } else {
                    seekbarPadding = (int) ((getResources().getDimension(R.dimen.seekbar_verticalPadding) * getResources().getDisplayMetrics().density) + 0.5f);
                }
                // Final fallback so the thumb offset and margins are never zero, even when both
                // the thumb bounds and the resource yield 0.
                if (seekbarPadding == 0) {
                    seekbarPadding = 12;
                }

                // The one LayoutParams object is modified and then applied to all five
                // backgrounds, so every band gets the same top and bottom margin equal to the
                // padding.
                RelativeLayout.LayoutParams bar1BgParams = (RelativeLayout.LayoutParams) bar1Bg.getLayoutParams();
                bar1BgParams.setMargins(0, seekbarPadding, 0, seekbarPadding);

                // Thumb offset and padding use the same value, so the thumb's centre travels
                // exactly between the margins given to the background view.
                seekBar1.setThumbOffset(seekbarPadding);
                seekBar1.setPadding(seekbarPadding, 0, seekbarPadding, 0);
                bar1Bg.setLayoutParams(bar1BgParams);

                seekBar2.setThumbOffset(seekbarPadding);
                seekBar2.setPadding(seekbarPadding, 0, seekbarPadding, 0);
                bar2Bg.setLayoutParams(bar1BgParams);

                seekBar3.setThumbOffset(seekbarPadding);
                seekBar3.setPadding(seekbarPadding, 0, seekbarPadding, 0);
                bar3Bg.setLayoutParams(bar1BgParams);

                seekBar4.setThumbOffset(seekbarPadding);
                seekBar4.setPadding(seekbarPadding, 0, seekbarPadding, 0);
                bar4Bg.setLayoutParams(bar1BgParams);

                seekBar5.setThumbOffset(seekbarPadding);
                seekBar5.setPadding(seekbarPadding, 0, seekbarPadding, 0);
                bar5Bg.setLayoutParams(bar1BgParams);

                // Swaps the plain binding for the UI binding. Its onServiceConnected fills the
                // controls now that layout is done. If ServiceBinder returns null the activity
                // cannot reach the service and finishes.
                ServiceBinder.unbind(serviceBinding);
                serviceBindingWithUi = ServiceBinder.bind(EQActivity.this, serviceConnectionWithUi);
                if (serviceBindingWithUi == null) {
                    finish();
                }
            } else {
                // Layout has not finished yet, so this runnable checks again after 50 ms.
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Two request codes separate the user-triggered permission request (44), which shows an
     * explanation dialog when denied, from the request made at launch or after that dialog (45),
     * whose denial is ignored.
     */
    private static int recordPermissionRequest = 44;
    private static int recordPermissionRetryRequest = 45;

    /**
     * Builds an intent that opens this app's system details page, where a permission denied for
     * good can be granted by hand. API 9 and later use the documented settings action with a
     * package: URI; API 8 and older use the legacy InstalledAppDetails component with the package
     * name as an extra.
     */
    private Intent buildAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }

    /**
     * Connection used only between onCreate and layoutWaiter. It just stores the service
     * interface; the UI is filled later by serviceConnectionWithUi.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            equalizerService = EqualizerService.EqualizerServiceStub.toInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Copies the whole service state into the controls once layout is complete: band levels and
     * names, preset label, knob angles, enabled styling, reverb visibility and visualizer mode.
     * EQService.connected is set at the end, after the setProgress calls, so their
     * onProgressChanged callbacks cannot relabel the preset as User in the meantime.
     */
    private ServiceConnection serviceConnectionWithUi = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            equalizerService = EqualizerService.EqualizerServiceStub.toInterface(service);
            if (equalizerService != null) {
                EQService.connecting = false;
                try {
                    // A range of 30 gives 31 positions. The setProgress calls offset each band
                    // level by 15, so level 0 sits at the middle position.
                    seekBar1.setMax(30);
                    seekBar2.setMax(30);
                    seekBar3.setMax(30);
                    seekBar4.setMax(30);
                    seekBar5.setMax(30);

                    // Band levels run from -15 to 15; the seek bars from 0 to 30.
                    seekBar1.setProgress(equalizerService.getBandLevel(0) + 15);
                    seekBar2.setProgress(equalizerService.getBandLevel(1) + 15);
                    seekBar3.setProgress(equalizerService.getBandLevel(2) + 15);
                    seekBar4.setProgress(equalizerService.getBandLevel(3) + 15);
                    seekBar5.setProgress(equalizerService.getBandLevel(4) + 15);

                    // Assumes the service returns at least five band names. A shorter array
                    // throws, and the catch below leaves the remaining controls unset.
                    String[] bandNames = equalizerService.getBandNames();
                    bar1TopText.setText(bandNames[0]);
                    bar2TopText.setText(bandNames[1]);
                    bar3TopText.setText(bandNames[2]);
                    bar4TopText.setText(bandNames[3]);
                    bar5TopText.setText(bandNames[4]);

                    // Checks each preset's five bands against the live levels. A non-match sets
                    // the User label and customPreset; a later match overwrites both and stops the
                    // loop. With an empty preset list the loop does not run and the label keeps
                    // its layout text.
                    for (int i = 0; i < presets.size(); i++) {
                        if (equalizerService.getBandLevel(0) == presets.get(i).getBand0() && equalizerService.getBandLevel(1) == presets.get(i).getBand1()
                                && equalizerService.getBandLevel(2) == presets.get(i).getBand2() && equalizerService.getBandLevel(3) == presets.get(i).getBand3()
                                && equalizerService.getBandLevel(4) == presets.get(i).getBand4()) {
                            presetText.setText(presets.get(i).getName());
                            EQService.currentPresetName = presets.get(i).getName();
                            if (equalizerService != null) {
                                equalizerService.setCustomized(true);
                            }
                            customPreset = false;
                            break;
                        } else {
                            presetText.setText(R.string.user);
                            EQService.currentPresetName = getString(R.string.user);
                            if (equalizerService != null) {
                                equalizerService.setCustomized(true);
                            }
                            customPreset = true;
                        }
                    }

                    // A positive volume places the three volume views at degreeOffset plus the
                    // fraction of maxVolume times degreeRange. Zero parks them at degreeOffset and
                    // disables the thumb so it is drawn as off.
                    float vp = equalizerService.getVolume();
                    if (vp > 0) {
                        // For example, at half of maxVolume all three views sit at degreeOffset
                        // plus half of degreeRange.
                        volumeRotat.setDegree(((vp / EQService.maxVolume) * RotatView.degreeRange) + RotatView.degreeOffset);
                        volumeThumbRotat.setDegree(((vp / EQService.maxVolume) * RotatView.degreeRange) + RotatView.degreeOffset);
                        volumeArc.setDegree(((vp / EQService.maxVolume) * RotatView.degreeRange) + RotatView.degreeOffset);
                        volumeThumbRotat.setEnabled(true);
                        volumeRotat.setEnabled(true);
                    } else {
                        volumeRotat.setDegree(RotatView.degreeOffset);
                        volumeArc.setDegree(RotatView.degreeOffset);
                        volumeThumbRotat.setDegree(RotatView.degreeOffset);
                        volumeThumbRotat.setEnabled(false);
                    }
                    volumeText.setText("" + (int) vp);
                    currentVolume = vp;

                    float bp = equalizerService.getBassLevel();
                    bassRotat.setDegree(((bp / EQService.maxBassLevel) * RotatView.degreeRange) + RotatView.degreeOffset);
                    bassLevelArc.setDegree(((bp / EQService.maxBassLevel) * RotatView.degreeRange) + RotatView.degreeOffset);
                    // Turns the bass level into a 0 to 12 step for the haptic ticks in the bass
                    // knob listener. For example, a level at half of maxBassLevel gives 6.
                    bassValue = (int) (bp / EQService.maxBassLevel * 12);

                    float vir = equalizerService.getVirtualizerLevel();
                    virtualizerRotat.setDegree(((vir / EQService.maxVirtualizerLevel) * RotatView.degreeRange) + RotatView.degreeOffset);
                    virtualizerLevelArc.setDegree(((vir / EQService.maxVirtualizerLevel) * RotatView.degreeRange) + RotatView.degreeOffset);
                    virtualizerValue = (int) (vir / EQService.maxVirtualizerLevel * 12);

                    // The disabled styling greys the labels with 0x52 and swaps the arcs and
                    // toggle to their off images. The enabled branch restores the colours but does
                    // not re-enable the seek bars, which stay in their layout state unless
                    // serviceReceiver enables them.
                    if (!equalizerService.isEnabled()) {
                        seekBar1.setEnabled(false);
                        seekBar2.setEnabled(false);
                        seekBar3.setEnabled(false);
                        seekBar4.setEnabled(false);
                        seekBar5.setEnabled(false);
                        presetText.setEnabled(false);
                        eqToggleButton.setImageResource(R.drawable.eq_off);
                        virtualizerRotat.setEnabled(false);
                        bassRotat.setEnabled(false);
                        reverbText.setEnabled(false);
                        reverbText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        bar1BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        bar2BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        bar3BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        bar4BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        bar5BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        presetText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        bassLevelArc.setImageResource(R.drawable.progress_bar_bg_off);
                        virtualizerLevelArc.setImageResource(R.drawable.progress_bar_bg_off);
                    } else {
                        presetText.setEnabled(true);
                        eqToggleButton.setImageResource(R.drawable.eq_on);
                        virtualizerRotat.setEnabled(true);
                        bassRotat.setEnabled(true);
                        reverbText.setEnabled(true);
                        reverbText.setTextColor(Color.rgb(0xd1, 0xd1, 0xd1));
                        presetText.setTextColor(Color.rgb(0xd1, 0xd1, 0xd1));
                        bar1BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                        bar2BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                        bar3BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                        bar4BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                        bar5BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                        bassLevelArc.setImageResource(R.drawable.progress_bar_bg_on);
                        virtualizerLevelArc.setImageResource(R.drawable.progress_bar_bg_on);
                    }
                    // reverbText is shown or hidden from the static preference flag.
                    if (reverbEnabled) {
                        reverbText.setVisibility(View.VISIBLE);
                    } else {
                        reverbText.setVisibility(View.GONE);
                    }
                    // Reapplies the stored EQService.visualizerMode without advancing it, because
                    // the view argument is null.
                    visualizerView.setMode(0);
                    changeVisualizer(null);

                    // When music is already playing, the play button is gone, so the full-screen
                    // and more-visualizers buttons are revealed and the three-second hide timer is
                    // started.
                    if (playButton.getVisibility() == View.GONE) {
                        fullButton.setVisibility(View.VISIBLE);
                        fullButtonShown = true;
                        Animation view_show = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
                        fullButton.startAnimation(view_show);
                        moreVisualButton.setVisibility(View.VISIBLE);
                        moreVisualButton.startAnimation(view_show);
                    }
                    cancelHideControls();
                    scheduleHideControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // From now on a seek bar change that matches no preset relabels the preset as
                // User.
                EQService.connected = true;
            } else {
                // The binder could not be turned into the service interface, so the user is asked
                // to restart the app.
                Toast.makeText(EQActivity.this, "Connect to the service Erro, please try to restart the app.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the UI connection clears the interface on disconnect. Callers that check for
            // null then skip the service.
            equalizerService = null;
        }
    };
    private boolean promoRunning = false;
    private Handler promoHandler = new Handler();
    /**
     * Refreshes the promotion banner and reschedules itself every 10 seconds while promoRunning is
     * true. onPause clears the flag, which ends the cycle after the run that is already queued.
     */
    private Runnable promoRunnable = new Runnable() {

        @Override
        public void run() {
            AdsHelper.refreshPromotion(promotionView, promotionIcon, promotionInfo);
            if (promoRunning) {
                promoHandler.postDelayed(promoRunnable, 10000);
            }
        }
    };
    /**
     * Set by onActivityResult for request 108, the app settings page. onResume then checks the
     * audio permission again and rebuilds the visualizer if it is now granted.
     */
    private boolean settingsReturned = false;
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_FINISH closes the screen with a toast. The receiver is registered in onCreate
            // and unregistered in onDestroy.
            if (intent.getAction().equals(EQService.ACTION_FINISH)) {
                Toast.makeText(EQActivity.this, getString(R.string.toast_eq_stop), Toast.LENGTH_SHORT).show();
                finish();
            } else if (intent.getAction().equals(EQService.ACTION_MUSIC_STATE)) {
                if (playButton != null) {
                    if (audioManager.isMusicActive()) {
                        playButton.setVisibility(View.GONE);
                        fullButton.setVisibility(View.VISIBLE);
                        fullButtonShown = true;
                        Animation view_show = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
                        fullButton.startAnimation(view_show);
                        moreVisualButton.setVisibility(View.VISIBLE);
                        moreVisualButton.startAnimation(view_show);
                        cancelHideControls();
                        scheduleHideControls();
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (intent.getAction().equals(EQService.ACTION_ENABLED_CHANGED)) {
                if (equalizerService != null) {
                    try {
                        if (!equalizerService.isEnabled()) {
                            seekBar1.setEnabled(false);
                            seekBar2.setEnabled(false);
                            seekBar3.setEnabled(false);
                            seekBar4.setEnabled(false);
                            seekBar5.setEnabled(false);
                            presetText.setEnabled(false);
                            presetText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                            reverbText.setEnabled(false);
                            reverbText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                            eqToggleButton.setImageResource(R.drawable.eq_off);
                            virtualizerRotat.setEnabled(false);
                            bassRotat.setEnabled(false);
                            bassLevelArc.setImageResource(R.drawable.progress_bar_bg_off);
                            virtualizerLevelArc.setImageResource(R.drawable.progress_bar_bg_off);
                            bar1BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                            bar2BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                            bar3BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                            bar4BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                            bar5BottomText.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                        } else {
                            seekBar1.setEnabled(true);
                            seekBar2.setEnabled(true);
                            seekBar3.setEnabled(true);
                            seekBar4.setEnabled(true);
                            seekBar5.setEnabled(true);
                            presetText.setEnabled(true);
                            presetText.setTextColor(Color.rgb(0xd1, 0xd1, 0xd1));
                            reverbText.setEnabled(true);
                            reverbText.setTextColor(Color.rgb(0xd1, 0xd1, 0xd1));
                            bar1BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                            bar2BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                            bar3BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                            bar4BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                            bar5BottomText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                            eqToggleButton.setImageResource(R.drawable.eq_on);
                            virtualizerRotat.setEnabled(true);
                            bassRotat.setEnabled(true);
                            virtualizerLevelArc.setImageResource(R.drawable.progress_bar_bg_on);
                            bassLevelArc.setImageResource(R.drawable.progress_bar_bg_on);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * adPending marks an interstitial requested by showAdOrFinish, whose close is reported to
     * AdsHelper. pendingAdView marks the button whose action waits for onAdClosed; null means no
     * follow-up.
     */
    boolean adPending = false;
    View pendingAdView = null;

    /**
     * Flips between the audio and equalizer pages. The direction depends on which page onCreate
     * opened first.
     */
    private void flipViewer() {
        if (reverseFlip) {
            ViewFlipAnimator.flip(viewFlipper, ViewFlipAnimator.FlipDirection.RIGHT_LEFT);
        } else {
            ViewFlipAnimator.flip(viewFlipper, ViewFlipAnimator.FlipDirection.LEFT_RIGHT);
        }
    }

    /**
     * Moves the visualizer into a full-screen popup: the inline VisualizerView is released, the
     * popup's own VisualizerView takes over with the same listeners, and dismissing the popup
     * reverses this. The caller must call showAtLocation on the result.
     */
    private void showVisualizerPopup() {
        visualizerPopup = null;
        LayoutInflater layoutInflater = getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.visualizer_popwindow, null);
        // Only one VisualizerView is kept live, so the old one is released before the field is
        // pointed at the popup's view.
        if (visualizerView != null) {
            visualizerView.release();
            visualizerView = null;
        }
        visualizerView = (VisualizerView) popupView.findViewById(R.id.visualizer);
        visualizerView.setMode(0);
        changeVisualizer(null);
        visualizerView.setOnClickListener(visualizerClickListener);
        visualizerView.setOnTouchListener(visualizerTouchListener);
        unfullButton = popupView.findViewById(R.id.unfull);
        unfullButton.setOnClickListener(this);
        unfullButton.setVisibility(View.VISIBLE);
        // The unfull button starts visible and the hide timer is restarted, so it fades out after
        // three seconds unless the user touches the visualizer.
        popupVisualizerShown = true;
        Animation viewShow = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
        unfullButton.startAnimation(viewShow);
        cancelHideControls();
        scheduleHideControls();
        visualizerPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        visualizerPopup.setOutsideTouchable(true);
        // Outside touches only dismiss a PopupWindow that has a background drawable, so an empty
        // BitmapDrawable is set here.
        visualizerPopup.setBackgroundDrawable(new BitmapDrawable());
        visualizerPopup.setFocusable(true);
        // On dismiss, the popup's visualizer is released and the inline one from the activity
        // layout is reattached with the current mode and both listeners.
        visualizerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (visualizerView != null) {
                    visualizerView.release();
                    visualizerView = null;
                }
                visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                visualizerView.setMode(0);
                changeVisualizer(null);
                visualizerView.setOnClickListener(visualizerClickListener);
                visualizerView.setOnTouchListener(visualizerTouchListener);
                popupVisualizerShown = false;
            }
        });
        visualizerPopup.setAnimationStyle(R.style.popwin_anim_style1);
    }

    /**
     * Rebuilds the preset dropdown with fresh presets from the store and wires save, select and
     * long-press edit. The popup width equals presetText's current width, which is known by the
     * time a user can tap it.
     */
    private void showPresetPopup() {
        presetPopup = null;
        presets = presetStore.getPresets();
        LayoutInflater layoutInflater = getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.preset_list_layout, null);
        presetList = (ListView) popupView.findViewById(R.id.preset_list);

        saveUserButton = (TextView) popupView.findViewById(R.id.save_user);
        // Saves the current band levels as a new preset under a name typed in a dialog. The preset
        // popup is closed first so the dialog is not stacked above it.
        saveUserButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View saveUser) {
                if (presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                // The dialog is shown before its window content is replaced, so the window exists
                // when setContentView and the transparent background are applied.
                final Dialog dialog = new Dialog(EQActivity.this);
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                View view = LayoutInflater.from(EQActivity.this).inflate(R.layout.save_preset, null);
                window.setContentView(view);
                final EditText nameEdit = (EditText) view.findViewById(R.id.rename_etv);
                nameEdit.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open for the focused name field. Each exit path hides
                // it again through the window token.
                im.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
                im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                View save = view.findViewById(R.id.save);
                save.setOnClickListener(new OnClickListener() {

                    public void onClick(View view) {
                        // An empty name shows a hint and keeps the dialog open.
                        if (!nameEdit.getText().toString().equals("")) {
                            final Preset preset = new Preset();
                            preset.setName(nameEdit.getText().toString());
                            // Band values come from the bottom labels, which hold level strings
                            // from -15 to 15 written by onProgressChanged and by preset selection.
                            preset.setBand0(Integer.parseInt(bar1BottomText.getText().toString()));
                            preset.setBand1(Integer.parseInt(bar2BottomText.getText().toString()));
                            preset.setBand2(Integer.parseInt(bar3BottomText.getText().toString()));
                            preset.setBand3(Integer.parseInt(bar4BottomText.getText().toString()));
                            preset.setBand4(Integer.parseInt(bar5BottomText.getText().toString()));
                            try {
                                presetStore.addPreset(preset);
                                presetText.setText(nameEdit.getText().toString());
                                EQService.currentPresetName = nameEdit.getText().toString();
                                if (equalizerService != null) {
                                    equalizerService.setCustomized(true);
                                }
                                customPreset = false;
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                // A store error whose message starts with UNIQUE means the name is
                                // already taken. A second dialog then offers to overwrite that
                                // preset; other errors leave the dialog open with no message.
                                if (e.getMessage() != null && e.getMessage().startsWith("UNIQUE")) {
                                    final Dialog dialog2 = new Dialog(EQActivity.this);
                                    dialog2.show();
                                    dialog2.setCanceledOnTouchOutside(false);
                                    Window window = dialog2.getWindow();
                                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    View view2 = LayoutInflater.from(EQActivity.this).inflate(R.layout.replace_preset, null);
                                    window.setContentView(view2);
                                    final View okView = view2.findViewById(R.id.replace);

                                    okView.setOnClickListener(new OnClickListener() {

                                        public void onClick(View view) {
                                            final Preset preset = new Preset();
                                            preset.setName(nameEdit.getText().toString());
                                            preset.setBand0(Integer.parseInt(bar1BottomText.getText().toString()));
                                            preset.setBand1(Integer.parseInt(bar2BottomText.getText().toString()));
                                            preset.setBand2(Integer.parseInt(bar3BottomText.getText().toString()));
                                            preset.setBand3(Integer.parseInt(bar4BottomText.getText().toString()));
                                            preset.setBand4(Integer.parseInt(bar5BottomText.getText().toString()));
                                            // Replaces the stored bands for that name with the
                                            // current levels and labels the screen with it, so the
                                            // matching loops now find it.
                                            presetStore.updatePreset(preset, nameEdit.getText().toString());
                                            presetText.setText(nameEdit.getText().toString());
                                            EQService.currentPresetName = nameEdit.getText().toString();
                                            try {
                                                if (equalizerService != null) {
                                                    equalizerService.setCustomized(true);
                                                }
                                            } catch (RemoteException e) {
                                            }
                                            customPreset = false;
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm.isActive()) {
                                                imm.hideSoftInputFromWindow(okView.getWindowToken(), 0);
                                            }
                                            // Both dialogs close together: the confirmation and
                                            // the naming dialog under it.
                                            dialog2.dismiss();
                                            dialog.dismiss();
                                        }
                                    });
                                    view2.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

                                        public void onClick(View view) {
                                            dialog2.cancel();
                                        }
                                    });
                                }
                            }
                        } else {
                            Toast.makeText(EQActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        // The save entry appears only when the current levels match no stored preset.
        if (customPreset) {
            saveUserButton.setVisibility(View.VISIBLE);
        } else {
            saveUserButton.setVisibility(View.GONE);
        }
        PresetAdapter presetAdapter = new PresetAdapter(EQActivity.this, presets);
        presetList.setAdapter(presetAdapter);
        // Applies the tapped preset to the service and to each seek bar and label, and updates
        // EQService.currentPresetName so the service knows the active preset name.
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Raised before the five bands change, because each setProgress call fires
                // onProgressChanged. Without it, partly applied levels would briefly match nothing
                // and flip the label to User.
                suppressPresetCheck = true;
                presetText.setText(presets.get(position).getName());
                EQService.currentPresetName = presets.get(position).getName();
                customPreset = false;

                if (presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                try {
                    if (equalizerService != null) {
                        equalizerService.setCustomized(true);
                    }
                    SeekBar[] seekBars = {seekBar1, seekBar2, seekBar3, seekBar4, seekBar5};
                    TextView[] textViews = {bar1BottomText, bar2BottomText, bar3BottomText, bar4BottomText, bar5BottomText};
                    // The service level is set before the seek bar. The seek bar's progress is the
                    // level plus 15; for example, level -3 becomes progress 12.
                    equalizerService.setBandLevel(0, presets.get(position).getBand0());
                    seekBars[0].setProgress(presets.get(position).getBand0() + 15);
                    textViews[0].setText("" + presets.get(position).getBand0());

                    equalizerService.setBandLevel(1, presets.get(position).getBand1());
                    seekBars[1].setProgress(presets.get(position).getBand1() + 15);
                    textViews[1].setText("" + presets.get(position).getBand1());

                    equalizerService.setBandLevel(2, presets.get(position).getBand2());
                    seekBars[2].setProgress(presets.get(position).getBand2() + 15);
                    textViews[2].setText("" + presets.get(position).getBand2());

                    equalizerService.setBandLevel(3, presets.get(position).getBand3());
                    seekBars[3].setProgress(presets.get(position).getBand3() + 15);
                    textViews[3].setText("" + presets.get(position).getBand3());

                    equalizerService.setBandLevel(4, presets.get(position).getBand4());
                    seekBars[4].setProgress(presets.get(position).getBand4() + 15);
                    textViews[4].setText("" + presets.get(position).getBand4());
                    suppressPresetCheck = false;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // A long press opens an edit dialog for that preset with delete, rename and cancel. The
        // presets list is not reloaded here; showPresetPopup reloads it on the next open.
        presetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
                if (vibrationEnabled) {
                    // The pattern gives no delay and then a 30 ms pulse, and repeat index -1 plays
                    // it once.
                    vibrator.vibrate(new long[]{0L, 30L}, -1);
                }
                if (presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                final Dialog dialog = new Dialog(EQActivity.this);
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                View view2 = LayoutInflater.from(EQActivity.this).inflate(R.layout.edit_preset, null);
                window.setContentView(view2);
                final EditText nameEdit = (EditText) view2.findViewById(R.id.rename_etv);
                nameEdit.setText(presets.get(position).getName());
                nameEdit.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
                im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                View delete = view2.findViewById(R.id.delete);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the deleted preset is the one in the label, the label falls back to
                        // User and customPreset is set so the save entry reappears.
                        presetStore.deletePreset(presets.get(position));
                        if (presetText.getText().equals(presets.get(position).getName())) {
                            presetText.setText(R.string.user);
                            EQService.currentPresetName = getString(R.string.user);
                            if (equalizerService != null) {
                                try {
                                    equalizerService.setCustomized(true);
                                } catch (RemoteException e) {
                                }
                            }
                            customPreset = true;
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                    }
                });
                View save = view2.findViewById(R.id.save);
                save.setOnClickListener(new OnClickListener() {

                    public void onClick(View view) {
                        if (!nameEdit.getText().toString().equals("")) {
                            try {
                                // Renames the stored preset and updates the label only when it
                                // showed the old name. A duplicate name reported as UNIQUE keeps
                                // the dialog open with a toast.
                                presetStore.updatePreset(presets.get(position), nameEdit.getText().toString());
                                if (presetText.getText().equals(presets.get(position).getName())) {
                                    presetText.setText(nameEdit.getText().toString());
                                    EQService.currentPresetName = nameEdit.getText().toString();
                                    if (equalizerService != null) {
                                        equalizerService.setCustomized(true);
                                    }
                                    customPreset = false;
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                if (e.getMessage() != null && e.getMessage().startsWith("UNIQUE")) {
                                    Toast.makeText(EQActivity.this, getString(R.string.toast_isHavePreset), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(EQActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                view2.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                    }
                });
                return false;
            }
        });

        presetPopup = new PopupWindow(popupView, presetText.getWidth(), LayoutParams.WRAP_CONTENT);
        presetPopup.setOutsideTouchable(true);
        presetPopup.setBackgroundDrawable(new BitmapDrawable());
        presetPopup.setFocusable(true);
        presetPopup.setAnimationStyle(R.style.popwin_anim_style);
    }

    /**
     * Builds and shows the upgrade dialog. Its two buttons are stored in fields so onClick can
     * recognise them.
     */
    private void showPayDialog() {
        payDialog = new Dialog(this);
        payDialog.show();
        payDialog.setCanceledOnTouchOutside(false);
        Window window = payDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(this).inflate(R.layout.get_pay, null);
        window.setContentView(view);
        payCancelButton = (Button) view.findViewById(R.id.negativeButton);
        payConfirmButton = (Button) view.findViewById(R.id.positiveButton);
        payCancelButton.setOnClickListener(this);
        payConfirmButton.setOnClickListener(this);
    }

    /**
     * Each set*Visualizer method builds its Paint and adds one renderer. changeVisualizer clears
     * the view first, so only one renderer is drawn at a time.
     */
    private void setBarVisualizer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 252, 255));
        BarRenderer barRenderer = new BarRenderer(3, paint, true);
        visualizerView.addRenderer(barRenderer);
    }

    /**
     * LIGHTEN blending keeps the brighter of the wave and what is already drawn, so overlapping
     * strokes do not darken each other.
     */
    private void setWaveVisualizer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(8f);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        paint.setColor(Color.argb(255, 222, 92, 143));
        WaveRenderer waveRenderer = new WaveRenderer(paint, 32, true);
        visualizerView.addRenderer(waveRenderer);
    }

    private void setDotVisualizer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 222, 92, 143));
        DotRenderer dotRenderer = new DotRenderer(paint, true);
        visualizerView.addRenderer(dotRenderer);
    }

    /**
     * The line renderer takes two paints: a thin translucent blue line and a thicker, mostly
     * opaque white one.
     */
    private void setLineVisualizer() {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        visualizerView.addRenderer(lineRenderer);
    }

    /**
     * Runs when the three-second timer ends. It hides the inline overlay buttons and, while the
     * popup is showing, the unfull button, and clears their visibility flags so the next touch
     * reveals them again.
     */
    private void hideControls() {
        if (fullButton.getVisibility() == View.VISIBLE) {
            Animation view_dismis = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_dismis);
            fullButton.startAnimation(view_dismis);
            fullButton.setVisibility(View.GONE);
            moreVisualButton.setVisibility(View.GONE);
            moreVisualButton.startAnimation(view_dismis);
            fullButtonShown = false;
        }
        if (visualizerPopup != null && visualizerPopup.isShowing() && unfullButton.getVisibility() == View.VISIBLE) {
            Animation view_dismis = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_dismis);
            unfullButton.startAnimation(view_dismis);
            unfullButton.setVisibility(View.GONE);
            popupVisualizerShown = false;
        }
    }

    /**
     * Looks up and wires every control. onCreate calls it after setContentView and before binding,
     * so the fields are set before any service callback or delayed runnable reads them.
     */
    public void initViews() {
        promotionView = findViewById(R.id.promotion_play_icon_layout);
        promotionIcon = (ImageView) findViewById(R.id.promotion_play_icon_layout_icon);
        promotionInfo = (TextView) findViewById(R.id.promotion_play_icon_layout_app_info);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        viewFlipper = (ViewAnimator) findViewById(R.id.viewFlipper);
        playButton = (ImageView) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        eqButton = findViewById(R.id.eq_btn);
        eqButton.setOnClickListener(this);
        reverbText = (TextView) findViewById(R.id.reverb);
        reverbText.setOnClickListener(this);
        settingsButton = findViewById(R.id.settings_btn);
        settingsButton.setOnClickListener(this);
        fullButton = findViewById(R.id.full);
        fullButton.setOnClickListener(this);
        moreVisualButton = findViewById(R.id.moreVisualBtn);
        moreVisualButton.setOnClickListener(this);
        // Tapping the area around the visualizer only asks for the audio permission on Android 6.0
        // and later. With the permission already granted, it does nothing.
        findViewById(R.id.visualizer_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasAudioPermission = PermissionUtil.checkPermission(EQActivity.this, permission.RECORD_AUDIO);
                    if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtil.requestPermissions(EQActivity.this,
                                new String[]{permission.RECORD_AUDIO}, recordPermissionRequest);
                    }
                }
            }
        });

        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        // A long press on close sends ACTION_STOP_SERVICE to the service, finishes the activity
        // and shows the stop toast. A short press goes through onClick to the exit prompt instead.
        closeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent stopIntent = new Intent(EQActivity.this, EQService.class);
                stopIntent.setAction(EQService.ACTION_STOP_SERVICE);
                startService(stopIntent);
                if (vibrationEnabled) {
                    vibrator.vibrate(new long[]{0L, 30L}, -1);
                }
                finish();
                Toast.makeText(EQActivity.this, getString(R.string.toast_eq_stop), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        visualizerView = (VisualizerView) findViewById(R.id.visualizer);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        presetText = (TextView) findViewById(R.id.preset_tv);
        presetText.setOnClickListener(this);

        volumeText = (TextView) findViewById(R.id.volume_tv);

        eqToggleButton = (ImageView) findViewById(R.id.eq_off_on_btn);
        eqToggleButton.setOnClickListener(this);

        bassRotat = (RotatView) findViewById(R.id.bassRotatView);
        // Turning the bass knob sends the level to the service, moves the arc with the knob, and
        // gives haptic ticks. A RemoteException is only logged.
        bassRotat.setOnChangeListener(new RotatView.RotateListener() {
            public void onRotate(float degree) {
                int step;
                try {
                    // getDeta_degree() scaled by 12 gives the step. For example, 0.5 yields 6, and
                    // a change of step triggers a 15 ms vibration.
                    step = (int) (bassRotat.getDeta_degree() * 12);
                    if (bassValue != step) {
                        if (vibrationEnabled) {
                            vibrator.vibrate(new long[]{0L, 15L}, -1);
                        }
                        bassValue = step;
                    }
                    // The same getDeta_degree() value scaled by maxBassLevel and truncated becomes
                    // the level sent to setBassLevel.
                    int bp = (int) (bassRotat.getDeta_degree() * EQService.maxBassLevel);
                    equalizerService.setBassLevel(bp);
                    bassLevelArc.setDegree(bassRotat.getDegree());
                    // An extra tick fires whenever the truncated knob angle is a multiple of 22
                    // degrees.
                    if ((int) bassRotat.getDegree() % 22 == 0 && vibrationEnabled) {
                        vibrator.vibrate(new long[]{0L, 15L}, -1);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        volumeRotat = (RotatView) findViewById(R.id.myRotatView);
        // The volume knob drives the service volume, the number label and the two mirror views.
        // The thumb is disabled at the zero position, degreeOffset.
        volumeRotat.setOnChangeListener(new RotatView.RotateListener() {
            public void onRotate(float degree) {
                try {
                    // Truncation means the level changes only at whole steps. For example, a
                    // getDeta_degree() value of 0.49 with a maxVolume of 15 gives 7.
                    int vp = (int) (volumeRotat.getDeta_degree() * EQService.maxVolume);
                    // The service call, vibration and label update happen only when the truncated
                    // level differs from the last one, so small turns within a step do not resend
                    // it.
                    if (currentVolume != vp) {
                        equalizerService.setVolume(vp);
                        if (vibrationEnabled) {
                            vibrator.vibrate(new long[]{0L, 15L}, -1);
                        }
                        volumeText.setText("" + vp);
                        currentVolume = vp;
                    }

                    if (degree > RotatView.degreeOffset) {
                        volumeThumbRotat.setEnabled(true);
                    } else {
                        volumeThumbRotat.setEnabled(false);
                    }
                    volumeArc.setDegree(degree);
                    volumeThumbRotat.setDegree(degree);
                    volumeRotat.setDegree(degree);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        volumeThumbRotat = (RotatView) findViewById(R.id.volume_thumb);
        virtualizerRotat = (RotatView) findViewById(R.id.virtualizerRotatView);
        // Same scheme as the bass knob: a 0 to 12 step for haptics, the getDeta_degree() value
        // times maxVirtualizerLevel sent to the service, and a tick at multiples of 22 degrees.
        virtualizerRotat.setOnChangeListener(new RotatView.RotateListener() {
            public void onRotate(float degree) {
                try {
                    int step = (int) (virtualizerRotat.getDeta_degree() * 12);
                    if (virtualizerValue != step) {
                        if (vibrationEnabled) {
                            vibrator.vibrate(new long[]{0L, 15L}, -1);
                        }
                        virtualizerValue = step;
                    }
                    int vir = (int) (virtualizerRotat.getDeta_degree() * EQService.maxVirtualizerLevel);
                    equalizerService.setVirtualizerLevel(vir);
                    virtualizerLevelArc.setDegree(virtualizerRotat.getDegree());
                    if ((int) virtualizerRotat.getDegree() % 22 == 0 && vibrationEnabled) {
                        vibrator.vibrate(new long[]{0L, 15L}, -1);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        visualizerView.setOnClickListener(visualizerClickListener);
        visualizerView.setOnTouchListener(visualizerTouchListener);

        volumeArc = (ArcProgressView) findViewById(R.id.volume_level);
        volumeArc.setImageResource(R.drawable.volume_level);

        volumeLevelBgArc = (ArcProgressView) findViewById(R.id.volume_level_bg);
        volumeLevelBgArc.setImageResource(R.drawable.volume_level_defalt);
        // Setting a background arc to 360 degrees draws its full ring behind the level arc.
        volumeLevelBgArc.setDegree(360);

        bassLevelBgArc = (ArcProgressView) findViewById(R.id.bassboot_level_bg);
        bassLevelBgArc.setImageResource(R.drawable.progress_bar_bg);
        bassLevelBgArc.setDegree(360);

        virtualizerLevelBgArc = (ArcProgressView) findViewById(R.id.virtualizer_level_bg);
        virtualizerLevelBgArc.setImageResource(R.drawable.progress_bar_bg);
        virtualizerLevelBgArc.setDegree(360);

        bassLevelArc = (ArcProgressView) findViewById(R.id.bassboot_level);
        virtualizerLevelArc = (ArcProgressView) findViewById(R.id.virtualizer_level);
        seekBar1 = (SeekBar) findViewById(R.id.eq_bar1);
        seekBar2 = (SeekBar) findViewById(R.id.eq_bar2);
        seekBar3 = (SeekBar) findViewById(R.id.eq_bar3);
        seekBar4 = (SeekBar) findViewById(R.id.eq_bar4);
        seekBar5 = (SeekBar) findViewById(R.id.eq_bar5);
        bar1Bg = findViewById(R.id.bar1_bg);
        bar2Bg = findViewById(R.id.bar2_bg);
        bar3Bg = findViewById(R.id.bar3_bg);
        bar4Bg = findViewById(R.id.bar4_bg);
        bar5Bg = findViewById(R.id.bar5_bg);
        bar1Layout = (RelativeLayout) findViewById(R.id.bar1_layout);
        bar1BottomText = (TextView) findViewById(R.id.bar1_bottom_tv);
        bar2BottomText = (TextView) findViewById(R.id.bar2_bottom_tv);
        bar3BottomText = (TextView) findViewById(R.id.bar3_bottom_tv);
        bar4BottomText = (TextView) findViewById(R.id.bar4_bottom_tv);
        bar5BottomText = (TextView) findViewById(R.id.bar5_bottom_tv);

        bar1TopText = (TextView) findViewById(R.id.bar1_top_tv);
        bar2TopText = (TextView) findViewById(R.id.bar2_top_tv);
        bar3TopText = (TextView) findViewById(R.id.bar3_top_tv);
        bar4TopText = (TextView) findViewById(R.id.bar4_top_tv);
        bar5TopText = (TextView) findViewById(R.id.bar5_top_tv);

        // Consumes every touch so the thumb view cannot be turned by itself. It only follows
        // volumeRotat.
        volumeThumbRotat.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        SeekBar[] seekBars = {seekBar1, seekBar2, seekBar3, seekBar4, seekBar5};
        final TextView[] textViews = {bar1BottomText, bar2BottomText, bar3BottomText, bar4BottomText, bar5BottomText};

        // One listener per band. The captured index tells which band a change belongs to.
        for (int i = 0; i < seekBars.length; i++) {
            final int index = i;
            seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        if (equalizerService != null) {
                            equalizerService.setBandLevel(index, progress - 15);
                            // After each change the live levels are compared with every preset. A
                            // match labels the screen with that preset. Without a match the label
                            // becomes User, but only once EQService.connected is set, so the
                            // initial sync in the service connection cannot mislabel it.
                            if (!suppressPresetCheck) {
                                for (int i = 0; i < presets.size(); i++) {
                                    if (equalizerService.getBandLevel(0) == presets.get(i).getBand0() && equalizerService.getBandLevel(1) == presets.get(i).getBand1()
                                            && equalizerService.getBandLevel(2) == presets.get(i).getBand2() && equalizerService.getBandLevel(3) == presets.get(i).getBand3()
                                            && equalizerService.getBandLevel(4) == presets.get(i).getBand4()) {
                                        presetText.setText(presets.get(i).getName());
                                        EQService.currentPresetName = presets.get(i).getName();
                                        if (equalizerService != null) {
                                            equalizerService.setCustomized(true);
                                        }
                                        customPreset = false;
                                        break;
                                    } else {
                                        if (EQService.connected) {
                                            presetText.setText(R.string.user);
                                            EQService.currentPresetName = getString(R.string.user);
                                            if (equalizerService != null) {
                                                equalizerService.setCustomized(true);
                                            }
                                            customPreset = true;
                                        }
                                    }
                                }
                            }
                        }
                        // The bottom label is updated even with no service, and the save dialogs
                        // later read the band values back from it.
                        textViews[index].setText("" + (progress - 15));
                        if (vibrationEnabled) {
                            vibrator.vibrate(new long[]{0L, 15L}, -1);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Promotions and the interstitial ad managed by AdsHelper are set up only in the ad-supported
     * version.
     */
    @Override
    public void onPromotionsLoaded(ArrayList<PromotionItem> promotionItems) {
        if (!noAdVersion) {
            AdsHelper.setPromotions(promotionItems);
            AdsHelper.loadInterstitial();
        }
    }

    /**
     * Removes any pending hide message. Callers pair this with scheduleHideControls to restart the
     * three-second countdown.
     */
    public void cancelHideControls() {
        messageHandler.removeMessages(1);
    }

    public void scheduleHideControls() {
        messageHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * A non-null view advances the mode in a cycle of four: 3 plus 1 gives 4, and 4 modulo 4 wraps
     * back to 0. A null view only reapplies the stored mode. Mode 0 draws bars, 1 a wave, 2 lines
     * and 3 dots.
     */
    public void changeVisualizer(View v) {
        if (visualizerView != null) {
            if (v != null) {
                EQService.visualizerMode++;
                EQService.visualizerMode = EQService.visualizerMode % 4;
            }
            switch (EQService.visualizerMode) {
                case 0:
                    visualizerView.clearRenderers();
                    setBarVisualizer();
                    break;
                case 1:
                    visualizerView.clearRenderers();
                    setWaveVisualizer();
                    break;
                case 2:
                    visualizerView.clearRenderers();
                    setLineVisualizer();
                    break;
                case 3:
                    visualizerView.clearRenderers();
                    setDotVisualizer();
                    break;
            }
        }
    }

    /**
     * Shows the interstitial if one is ready and lets onAdClosed report the close to AdsHelper
     * through adPending. Otherwise the activity finishes at once.
     */
    @Override
    public void showAdOrFinish() {
        adPending = true;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }

    /**
     * 101 marks a return from VisualizerActivity and 108 a return from the app settings page.
     * onResume acts on both flags.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            visualizerReturned = true;
        }
        if (requestCode == 108) {
            settingsReturned = true;
        }
    }

    /**
     * The back key never finishes the activity directly. AdsHelper's exit prompt decides what
     * happens.
     */
    @Override
    public void onBackPressed() {
        AdsHelper.showExitPrompt(true);
    }

    /**
     * Single dispatcher for every registered button. The eq, back and settings buttons show an
     * interstitial first when one is loaded and defer their action to onAdClosed through
     * pendingAdView.
     */
    @Override
    public void onClick(View v) {
        if (v == payCancelButton) {
            payDialog.cancel();
        } else if (v == payConfirmButton) {
            payDialog.cancel();
            try {
                // Opens the paid app's store page through the store app's launch intent switched
                // to ACTION_VIEW. If that throws, for example when getLaunchIntentForPackage
                // returns null, a plain ACTION_VIEW intent on the same URI is tried.
                Uri uri = Uri.parse("market://details?id=bassbooster.music.equalizerpro.pay");
                PackageManager pm = getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage("com.android.vending").setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                Uri uri = Uri.parse("market://details?id=bassbooster.music.equalizerpro.pay");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            try {
                EventTracker.trackEvent(this, "getpay");
            } catch (Exception | NoClassDefFoundError ex) {
            }
        } else if (v == eqButton) {
            try {
                EventTracker.trackEvent(this, "eq_btn");
            } catch (Exception | NoClassDefFoundError e) {
            }
            // With a loaded interstitial, the page flip waits for the ad to close: onAdClosed sees
            // eqButton or backButton in pendingAdView and flips then.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                pendingAdView = eqButton;
            } else {
                flipViewer();
            }
        } else if (v == settingsButton) {
            try {
                EventTracker.trackEvent(this, "settings1");
            } catch (Exception | NoClassDefFoundError e) {
            }
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                pendingAdView = settingsButton;
            } else {
                startActivity(new Intent(EQActivity.this, SettingsActivity.class));
            }
        } else if (v == closeButton) {
            try {
                EventTracker.trackEvent(this, "close_btn");
            } catch (Exception | NoClassDefFoundError e) {
            }
            // A short tap on close goes through the same exit prompt as the back key.
            onBackPressed();
        } else if (v == fullButton) {
            // Full screen needs the audio permission on Android 6.0 and later. Without it the tap
            // only starts request 44.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasAudioPermission = PermissionUtil.checkPermission(EQActivity.this, permission.RECORD_AUDIO);
                if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestPermissions(EQActivity.this,
                            new String[]{permission.RECORD_AUDIO}, recordPermissionRequest);
                } else {
                    // On Lollipop and later the window drops translucent bars, lays out behind
                    // them and paints them black for the full-screen visualizer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        SystemUiHelper.enterFullScreen(this);
                        Window window = getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                        View decorView = window.getDecorView();
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.BLACK);
                        window.setNavigationBarColor(Color.BLACK);
                    }
                    try {
                        EventTracker.trackEvent(this, "fullscreen");
                    } catch (Exception | NoClassDefFoundError e) {
                    }
                    showVisualizerPopup();
                    // closeButton only supplies the window token for the popup, which is centred
                    // and fills the screen.
                    visualizerPopup.showAtLocation(closeButton, Gravity.CENTER, 0, 0);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SystemUiHelper.enterFullScreen(this);
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    View decorView = window.getDecorView();
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.BLACK);
                    window.setNavigationBarColor(Color.BLACK);
                }
                try {
                    EventTracker.trackEvent(this, "fullscreen");
                } catch (Exception | NoClassDefFoundError e) {
                }
                showVisualizerPopup();
                visualizerPopup.showAtLocation(closeButton, Gravity.CENTER, 0, 0);
            }
        } else if (v == moreVisualButton) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasAudioPermission = PermissionUtil.checkPermission(EQActivity.this, permission.RECORD_AUDIO);
                if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestPermissions(EQActivity.this,
                            new String[]{permission.RECORD_AUDIO}, recordPermissionRequest);
                } else {
                    // The inline visualizer is released before VisualizerActivity starts with an
                    // audio session extra of 0. onResume rebuilds the inline one after request 101
                    // returns.
                    if (visualizerView != null) {
                        visualizerView.release();
                        visualizerView = null;
                    }
                    Intent intent = new Intent(EQActivity.this, VisualizerActivity.class);
                    intent.putExtra("AUDIOSESSION_ID", 0);
                    startActivityForResult(intent, 101);
                }
            } else {
                if (visualizerView != null) {
                    visualizerView.release();
                    visualizerView = null;
                }
                Intent intent = new Intent(EQActivity.this, VisualizerActivity.class);
                intent.putExtra("AUDIOSESSION_ID", 0);
                startActivityForResult(intent, 101);
            }
        } else if (v == unfullButton) {
            // Leaving full screen may show an interstitial with no follow-up action, and the popup
            // is dismissed at once either way.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                pendingAdView = null;
            }
            if (visualizerPopup.isShowing()) {
                visualizerPopup.dismiss();
                popupVisualizerShown = false;
            }
        } else if (v == backButton) {
            try {
                EventTracker.trackEvent(this, "back_btn");
            } catch (Exception | NoClassDefFoundError e) {
            }
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                pendingAdView = backButton;
            } else {
                flipViewer();
            }
        } else if (v == eqToggleButton) {
            try {
                EventTracker.trackEvent(this, "eq_off_on_btn");
            } catch (Exception | NoClassDefFoundError e) {
            }
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                pendingAdView = null;
            }
            try {
                // Flips the service's enabled state. The controls are restyled by the
                // ACTION_ENABLED_CHANGED branch of serviceReceiver when that broadcast arrives.
                equalizerService.setEnabled(!equalizerService.isEnabled());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (v == presetText) {
            try {
                EventTracker.trackEvent(this, "preset_tv");
            } catch (Exception | NoClassDefFoundError e) {
            }
            // showPresetPopup builds a new popup that has not been shown yet, so the check below
            // finds it not showing and opens it as a dropdown under the label.
            showPresetPopup();
            if (presetPopup.isShowing()) {
                presetPopup.dismiss();
            } else {
                presetPopup.showAsDropDown(v, 0, 0);
            }
        } else if (v == reverbText) {
            try {
                EventTracker.trackEvent(this, "reverb_tv");
            } catch (Exception | NoClassDefFoundError e) {
            }
            showPayDialog();
        } else if (v == playButton) {
            try {
                EventTracker.trackEvent(this, "play");
            } catch (Exception | NoClassDefFoundError e) {
            }
            try {
                // Opens any app that handles the music player action. When none does, the
                // exception is caught and a toast explains it.
                startActivity(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
            } catch (Exception ex) {
                Toast.makeText(this, R.string.can_not_open_musicplayer, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The banner ad is destroyed and rebuilt on configuration changes, such as rotation on
     * tablets, so the smart banner picks a size for the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!noAdVersion) {
            if (adView != null) {
                adView.destroy();
            }
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/AAAAAAAAAA");
            adView.setAdSize(AdSize.SMART_BANNER);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
            layout.removeAllViews();
            layout.addView(adView);
        }
    }

    /**
     * Sets up everything in a fixed order: start the service, set window features and orientation,
     * read preferences, choose the layout, style the system bars, load presets, register
     * receivers, wire views, bind the service, schedule layoutWaiter, request the audio permission
     * and start the ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts EQService when it is not running yet, so the later bind finds a started service.
        if (!EQService.running) {
            Intent serviceIntent = new Intent(this, EQService.class);
            startService(serviceIntent);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Tablets follow the sensor; other devices are locked to portrait.
        if (AdsHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        startEqualizerFirst = prefs.getBoolean("start_equalizer_first", false);
        startFromNotification = prefs.getBoolean("start_equalizer_from_notification", false);
        autoStartOnBoot = prefs.getBoolean("auto_start_on_boot", false);
        reverbEnabled = prefs.getBoolean("enable_reverb", true);

        // The launch action picks the first page. The plain action follows the notification
        // preference, the Volume action opens the audio layout, the Bass action opens the
        // equalizer layout, and any other action follows the start_equalizer_first preference.
        String action = getIntent().getAction();
        if ((ServiceBinder.packagePrefix + ".EQActivity").equals(action)) {
            if (startFromNotification) {
                if (AdsHelper.isTablet(this)) {
                    setContentView(R.layout.tab_main_equalizer_layout);
                } else {
                    setContentView(R.layout.main_equalizer_layout);
                }
                reverseFlip = true;
            } else {
                if (AdsHelper.isTablet(this)) {
                    setContentView(R.layout.tab_main_audio_layout);
                } else {
                    setContentView(R.layout.main_audio_layout);
                }
            }
        } else if ((ServiceBinder.packagePrefix + ".EQActivity.Volume").equals(action)) {
            if (AdsHelper.isTablet(this)) {
                setContentView(R.layout.tab_main_audio_layout);
            } else {
                setContentView(R.layout.main_audio_layout);
            }
        } else if ((ServiceBinder.packagePrefix + ".EQActivity.Bass").equals(action)) {
            if (AdsHelper.isTablet(this)) {
                setContentView(R.layout.tab_main_equalizer_layout);
            } else {
                setContentView(R.layout.main_equalizer_layout);
            }
            reverseFlip = true;
        } else if (startEqualizerFirst) {
            if (AdsHelper.isTablet(this)) {
                setContentView(R.layout.tab_main_equalizer_layout);
            } else {
                setContentView(R.layout.main_equalizer_layout);
            }
            reverseFlip = true;
        } else {
            if (AdsHelper.isTablet(this)) {
                setContentView(R.layout.tab_main_audio_layout);
            } else {
                setContentView(R.layout.main_audio_layout);
            }
        }
        SystemUiHelper.setupSystemUi(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        presetStore = new PresetStore(this);
        presets = presetStore.getPresets();
        IntentFilter serviceIntentFilter = new IntentFilter();
        serviceIntentFilter.addAction(EQService.ACTION_FINISH);
        serviceIntentFilter.addAction(EQService.ACTION_ENABLED_CHANGED);
        serviceIntentFilter.addAction(EQService.ACTION_MUSIC_STATE);
        // The service receiver must be registered before the binding so that finish, enabled and
        // music-state broadcasts are caught from the start. Both receivers are unregistered in
        // onDestroy.
        registerReceiver(serviceReceiver, serviceIntentFilter);
        initViews();
        // A null binding means the service cannot be reached, and the activity finishes. On
        // success, layoutWaiter later swaps this binding for the UI one.
        serviceBinding = ServiceBinder.bind(this, serviceConnection);
        if (serviceBinding == null) {
            finish();
        }
        handler.post(layoutWaiter);
        volumeReceiver = new VolumeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, intentFilter);
        // The launch-time permission request uses code 45, so granting it rebuilds the visualizer
        // while denying it shows no dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasAudioPermission = PermissionUtil.checkPermission(EQActivity.this, permission.RECORD_AUDIO);
            if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.requestPermissions(EQActivity.this,
                        new String[]{permission.RECORD_AUDIO}, recordPermissionRetryRequest);
            }
        }

        AdsHelper.loadPromotions(this, this, "http://www.promo.example/promotion/mediagift/");
        appPrefs = getSharedPreferences("APP_BASE_INFOS", Context.MODE_PRIVATE);
        noAdVersion = appPrefs.getBoolean("EQ_BASS_NO_AD_VERSION", false);
        // Ads are set up only when the no-ad flag is absent or false.
        if (!noAdVersion) {
            AdsHelper.initAds();
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BBBBBBBBBB");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // After an ad closes, either the exit flow requested by showAdOrFinish is
                    // reported to AdsHelper, or the deferred button action runs: a page flip for
                    // eq or back, settings for the settings button. pendingAdView is then cleared.
                    if (adPending) {
                        adPending = false;
                        AdsHelper.onInterstitialClosed();
                    } else if (pendingAdView == eqButton || pendingAdView == backButton) {
                        flipViewer();
                        pendingAdView = null;
                    } else if (pendingAdView == settingsButton) {
                        startActivity(new Intent(EQActivity.this, SettingsActivity.class));
                        pendingAdView = null;
                    }
                }
            });

            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BBBBBBBBBB");
            adView.setAdSize(AdSize.SMART_BANNER);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
            LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
            layout.addView(adView);
        }
    }

    /**
     * Clears the connected flag and the return flags, releases the visualizer, unbinds the UI
     * connection, unregisters both receivers and the preference listener, and tears down the ads.
     */
    @Override
    public void onDestroy() {
        EQService.connected = false;
        settingsReturned = false;
        visualizerReturned = false;
        if (visualizerView != null) {
            visualizerView.release();
        }
        ServiceBinder.unbind(serviceBindingWithUi);
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
        }
        if (volumeReceiver != null) {
            unregisterReceiver(volumeReceiver);
        }
        AdsHelper.destroyAds();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Stops the promotion refresh loop and pauses event tracking. Failures and missing tracking
     * classes are ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            EventTracker.pause(this);
            promoRunning = false;
        } catch (Exception | NoClassDefFoundError ex) {
        }
    }

    /**
     * Both request codes rebuild the inline visualizer when the permission is granted. Only a
     * denial of request 44 shows an explanation dialog, and an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults != null && grantResults.length > 0) {
            if (recordPermissionRetryRequest == requestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (visualizerView != null) {
                            visualizerView.release();
                            visualizerView = null;
                        }
                        visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                        visualizerView.setMode(0);
                        changeVisualizer(null);
                        visualizerView.setOnClickListener(visualizerClickListener);
                        visualizerView.setOnTouchListener(visualizerTouchListener);
                    } catch (Exception e) {
                    }
                }
            } else if (recordPermissionRequest == requestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (visualizerView != null) {
                            visualizerView.release();
                            visualizerView = null;
                        }
                        visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                        visualizerView.setMode(0);
                        changeVisualizer(null);
                        visualizerView.setOnClickListener(visualizerClickListener);
                        visualizerView.setOnTouchListener(visualizerTouchListener);
                    } catch (Exception e) {
                    }
                } else {
                    // The OK button sends the user to the app settings page for result 108 when
                    // the system will no longer show a rationale. Otherwise it asks again with
                    // code 45; cancel only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.requestPermission);
                    builder.setIcon(R.mipmap.icon);
                    builder.setMessage(R.string.permission_sum);
                    builder.setPositiveButton(R.string.dlg_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a rationale to show, the permission can only be granted from the app settings.
                                    if (!PermissionUtil.shouldShowRationale(EQActivity.this, permission.RECORD_AUDIO)) {
                                        Intent settingIntent = buildAppSettingsIntent(EQActivity.this);
                                        startActivityForResult(settingIntent, 108);
                                    } else {
                                        PermissionUtil.requestPermissions(EQActivity.this
                                                , new String[]{permission.RECORD_AUDIO} , recordPermissionRetryRequest);
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Restarts the ads and the promotion loop, syncs the play button with the current music state,
     * and rebuilds the visualizer after a return from VisualizerActivity or the settings page. The
     * whole body sits in one try block, so any failure silently skips the steps after it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!noAdVersion) {
                AdsHelper.resumeAds();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
                promoRunning = true;
                promoHandler.post(promoRunnable);
            }
            EventTracker.resume(this);

            // Mirrors the ACTION_MUSIC_STATE branch of serviceReceiver, because a change in
            // playback may not have been seen while the activity was paused.
            if (playButton != null) {
                if (audioManager.isMusicActive()) {
                    playButton.setVisibility(View.GONE);
                    fullButton.setVisibility(View.VISIBLE);
                    moreVisualButton.setVisibility(View.VISIBLE);
                    fullButtonShown = true;
                    Animation view_show = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
                    fullButton.startAnimation(view_show);
                    moreVisualButton.startAnimation(view_show);
                    cancelHideControls();
                    scheduleHideControls();
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            // Waits 1.5 seconds before reattaching the inline visualizer, giving
            // VisualizerActivity time to release its own.
            if (visualizerReturned) {
                messageHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (visualizerView != null) {
                            visualizerView.release();
                            visualizerView = null;
                        }
                        visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                        visualizerView.setMode(0);
                        changeVisualizer(null);
                        visualizerView.setOnClickListener(visualizerClickListener);
                        visualizerView.setOnTouchListener(visualizerTouchListener);
                    }
                }, 1500);
            }
            // After the settings page, the visualizer is rebuilt only if the audio permission was
            // granted there.
            if (settingsReturned) {

                if (PermissionUtil.checkPermission(EQActivity.this, permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (visualizerView != null) {
                        visualizerView.release();
                        visualizerView = null;
                    }
                    visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                    visualizerView.setMode(0);
                    changeVisualizer(null);
                    visualizerView.setOnClickListener(visualizerClickListener);
                    visualizerView.setOnTouchListener(visualizerTouchListener);
                }
            }

        } catch (Exception | NoClassDefFoundError ex) {
        }
    }

    /**
     * Keeps the cached preference fields in step with the settings screen. Only the reverb key
     * also changes the UI right away, by showing or hiding reverbText.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("enable_vibration".equals(key)) {
            vibrationEnabled = prefs.getBoolean("enable_vibration", true);
        } else if ("start_equalizer_from_notification".equals(key)) {
            startFromNotification = prefs.getBoolean("start_equalizer_from_notification", false);

        } else if ("start_equalizer_first".equals(key)) {
            startEqualizerFirst = prefs.getBoolean("start_equalizer_first", false);
        } else if ("auto_start_on_boot".equals(key)) {
            autoStartOnBoot = prefs.getBoolean("auto_start_on_boot", false);
        } else if ("enable_reverb".equals(key)) {
            reverbEnabled = prefs.getBoolean("enable_reverb", false);
            try {
                if (reverbEnabled) {
                    reverbText.setVisibility(View.VISIBLE);
                } else {
                    reverbText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for the system volume broadcast and re-reads the volume from the service, so the
     * knob, arc, thumb and label follow hardware keys and other apps.
     */
    class VolumeReceiver extends BroadcastReceiver {
        private VolumeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean volumeChanged = intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION");
            try {
                if (volumeChanged && equalizerService != null) {
                    float vp = equalizerService.getVolume();
                    // Same mapping as in the service connection: degreeOffset plus the fraction of
                    // maxVolume times degreeRange. A volume of zero parks the views at
                    // degreeOffset and disables the thumb.
                    if (vp > 0) {
                        volumeRotat.setDegree(((vp / EQService.maxVolume) * RotatView.degreeRange) + RotatView.degreeOffset);
                        volumeThumbRotat.setDegree(((vp / EQService.maxVolume) * RotatView.degreeRange) + RotatView.degreeOffset);
                        volumeArc.setDegree(((vp / EQService.maxVolume) * RotatView.degreeRange) + RotatView.degreeOffset);
                        volumeThumbRotat.setEnabled(true);
                    } else {
                        volumeRotat.setDegree(RotatView.degreeOffset);
                        volumeArc.setDegree(RotatView.degreeOffset);
                        volumeThumbRotat.setDegree(RotatView.degreeOffset);
                        volumeThumbRotat.setEnabled(false);
                    }
                    volumeText.setText("" + (int) vp);
                    currentVolume = vp;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
