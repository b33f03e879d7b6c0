/*
 * Receives the outcome of one sign-in. The game implements it through AndroidJavaProxy, so the
 * plugin holds only the interface.
 */
package com.alriria.googlesignin;

public interface PluginCallback {
    void onSuccess(int result);
    void onError(String message);
}
