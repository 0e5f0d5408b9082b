// Stand-in for the ad SDK's initialisation status (stubs/: ads are not rebuilt).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
