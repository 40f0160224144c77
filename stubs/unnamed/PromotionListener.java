package unnamed;

import java.util.ArrayList;

/**
 * Part of the stand-in for the ad and promotion SDK: receives the loaded promotions.
 */
public interface PromotionListener {
    void onPromotionsLoaded(ArrayList<PromotionItem> promotionItems);
}
