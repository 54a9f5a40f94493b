package app.ads;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process-wide list of the error callbacks registered through ErrorCallbackRegistry.
 */
public class ErrorCallbackManager {
    private static volatile ErrorCallbackManager instance;
    public final List<ErrorCallback> callbacks = new CopyOnWriteArrayList<>();

    public static ErrorCallbackManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ErrorCallbackManager.class) {
                if (instance == null) {
                    instance = new ErrorCallbackManager();
                }
            }
        }
        return instance;
    }

    public void addCallback(ErrorCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
}
