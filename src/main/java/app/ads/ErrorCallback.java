/*
 * Callback receiving either a string result or the throwable that prevented one.
 */
package app.ads;

public interface ErrorCallback {
    void onResult(String result);

    void onError(Throwable th);
}
