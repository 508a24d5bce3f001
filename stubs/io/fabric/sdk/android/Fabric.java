// Stand-in for Fabric (crash-report/analytics service SDK, not on Maven Central): starts nothing,
// only keeps the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static List<Kit> kits = Collections.emptyList();

    private Fabric() {
    }

    /** Keeps the kits of this call in place of those of any earlier one. */
    public static synchronized void with(Context context, Kit... kits) {
        Fabric.kits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    /** The kits of the last call to with (empty before any). */
    public static synchronized List<Kit> getKits() {
        return kits;
    }
}
