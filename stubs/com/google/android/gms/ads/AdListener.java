package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad listener; since no ad loads, nothing calls it.
 */
public class AdListener {
    public void onAdClosed() {
    }
}
