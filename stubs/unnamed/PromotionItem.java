package unnamed;

/**
 * Part of the stand-in for the ad and promotion SDK: one promoted app (none come here).
 */
public class PromotionItem {
}
