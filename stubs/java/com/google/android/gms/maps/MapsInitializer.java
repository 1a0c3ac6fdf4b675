// Stand-in for the Google Maps SDK (play-services-maps, not served): nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, the SDK's success code. */
    public static int initialize(Context context) {
        return 0;
    }
}
