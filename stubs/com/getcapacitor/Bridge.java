// Stand-in for the Capacitor bridge (a host; the web view and its local server are not rebuilt):
// it creates and loads the registered plugins, keeps what the server would serve, and stands in
// for the web layer's calls with callPlugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Bridge {
    private final Activity activity;
    private final List<Plugin> plugins = new ArrayList<>();
    private String servedPath;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
            }
            plugin.setBridge(this);
            plugin.load();
            plugins.add(plugin);
        }
        // Read after the plugins have loaded, since they may change it.
        String basePath = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", null);
        if (basePath != null)
            setServerBasePath(basePath);
        else
            setServerAssetPath("public");
    }

    public Activity getActivity() {
        return activity;
    }

    // Serve a folder on the device.
    public void setServerBasePath(String path) {
        servedPath = path;
    }

    // Serve a folder of the packaged assets.
    public void setServerAssetPath(String folder) {
        servedPath = folder;
    }

    public String getServedPath() {
        return servedPath;
    }

    // A call from the web layer: the @PluginMethod named method of the plugin named pluginName.
    public PluginCall callPlugin(String pluginName, String method, JSObject options) {
        PluginCall call = new PluginCall(options);
        for (Plugin plugin : plugins) {
            CapacitorPlugin annotation = plugin.getClass().getAnnotation(CapacitorPlugin.class);
            if (annotation == null || !annotation.name().equals(pluginName))
                continue;
            try {
                Method m = plugin.getClass().getMethod(method, PluginCall.class);
                if (!m.isAnnotationPresent(PluginMethod.class))
                    break;
                m.invoke(plugin, call);
                return call;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot call " + pluginName + "." + method, e);
            }
        }
        throw new IllegalArgumentException("no plugin method " + pluginName + "." + method);
    }
}
