// Stand-in for the ad service's request (stubs/, see README): it carries nothing to any server.
package com.google.android.gms.ads;

public class AdRequest {
    /** The code a stand-in load reports: no ad was had. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
