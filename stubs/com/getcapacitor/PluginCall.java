// Stand-in for the Capacitor bridge's plugin call (the Capacitor host is not rebuilt): the options
// the web layer sent, and the outcome that the plugin records for the caller to read.
package com.getcapacitor;

public class PluginCall {
    private final JSObject options;
    private boolean resolved;
    private JSObject data;
    private String errorMessage;
    private Exception error;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = options.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        resolved = true;
        data = result;
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception exception) {
        errorMessage = message;
        error = exception;
    }

    public boolean isResolved() {
        return resolved;
    }

    public JSObject getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getError() {
        return error;
    }
}
