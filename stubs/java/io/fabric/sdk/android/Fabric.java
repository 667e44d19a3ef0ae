// Stand-in for Fabric (io.fabric.sdk.android, not available here): keeps the kits it is first
// started with; later calls find it started.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    public static synchronized void with(Context context, Object... newKits) {
        if (kits.isEmpty()) {
            // Kits are only stored here; Fabric would also initialize them.
            kits.addAll(Arrays.asList(newKits));
        }
    }
}
