/* Stand-in for the Mobile Ads SDK's InitializationStatus (there are no adapters to report). */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
