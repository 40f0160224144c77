package unnamed;

/**
 * Part of the stand-in for the ad and promotion SDK: the activity that the exit prompt ends.
 */
public interface AdEventListener {
    void showAdOrFinish();
}
