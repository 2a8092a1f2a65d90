// Stand-in for the Capacitor bridge's plugin base class (the Capacitor host is not rebuilt): the
// bridge hands each plugin itself and its context, then calls load().
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    private Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public void load() {
    }
}
