// Stand-in for the ad SDK's request (stubs/: ads are not rebuilt). It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
