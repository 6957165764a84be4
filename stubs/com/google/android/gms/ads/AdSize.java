// Stand-in for the ad service's banner size (stubs/, see README).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
