package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the ad and promotion SDK (no ad network or promotion server can be reached here):
 * no ad loads and no promotion comes; the exit prompt is a plain dialog.
 */
public class AdsHelper {
    private static Activity activity;
    private static ArrayList<PromotionItem> promotions = new ArrayList<>();

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Keeps the activity for the exit prompt and hands the listener an empty list. */
    public static void loadPromotions(Activity activity, PromotionListener listener, String url) {
        AdsHelper.activity = activity;
        listener.onPromotionsLoaded(new ArrayList<PromotionItem>());
    }

    public static void setPromotions(ArrayList<PromotionItem> promotionItems) {
        promotions = promotionItems;
    }

    public static void refreshPromotion(View promotionView, ImageView icon, TextView info) {
        if (promotions.isEmpty()) {
            promotionView.setVisibility(View.INVISIBLE);
        }
    }

    /** A plain exit dialog whose OK hands over to the activity's showAdOrFinish. */
    public static void showExitPrompt(boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit?")
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AdEventListener) activity).showAdOrFinish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void onInterstitialClosed() {
        activity.finish();
    }

    public static void loadInterstitial() {
    }

    public static void initAds() {
    }

    public static void resumeAds() {
    }

    public static void destroyAds() {
    }
}
