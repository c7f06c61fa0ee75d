/*
 * ShadowAdvertisingIdClient: a stand-in for the device's advertising-ID service (the Play services app, which is a
 * device service and not rebuilt here) under Robolectric. There no such service runs, so the real
 * AdvertisingIdClient.getAdvertisingIdInfo fails. As a Robolectric shadow of AdvertisingIdClient it answers
 * getAdvertisingIdInfo with the advertising id and limit-ad-tracking flag the caller set with set(...); the SDK
 * keeps its own AdvertisingIdClient call. A test uses it with @Config(shadows = ShadowAdvertisingIdClient.class).
 */
package stubs;

import android.content.Context;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    private static volatile String advertisingId = "00000000-0000-0000-0000-000000000000";
    private static volatile boolean limitAdTracking;

    /** The id and limit-ad-tracking flag that getAdvertisingIdInfo answers from now on. */
    public static void set(String id, boolean limitAdTrackingEnabled) {
        advertisingId = id;
        limitAdTracking = limitAdTrackingEnabled;
    }

    /**
     * Context is ignored, and unlike the Play services client this never throws or blocks.
     */
    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(advertisingId, limitAdTracking);
    }
}
