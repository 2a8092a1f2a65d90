// Stand-in for the Fabric crash reporting service: it keeps the kits it is started with so that
// each kit's getInstance() finds the running one. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized void with(Context context, Object... started) {
        kits.clear();
        for (Object kit : started)
            kits.add(kit);
    }

    public static synchronized <T> T getKit(Class<T> type) {
        for (Object kit : kits) {
            if (type.isInstance(kit))
                return type.cast(kit);
        }
        return null;
    }
}
