/*
 * Process-wide singleton that holds the current ad's event listener, report object and position
 * result so that separate pieces of code can share them. Callers set each value and later read it
 * back. reset clears the listener and the position result but leaves the report as it was.
 */
package app.ads;

import com.torrotra.sdk.ling.ic.bh.custom_ad.CustomReport;
import com.torrotra.sdk.ling.ic.bh.custom_ad.http.CustomAdPosResult;

public class AdSessionHolder {
    /**
     * These fields are public, so they can also be changed directly without going through the
     * setters.
     */
    public AdEventListener listener;
    public CustomReport report;
    public CustomAdPosResult adPosResult;
    public static volatile AdSessionHolder instance;

    /**
     * Double-checked creation on the class lock; the volatile field makes the built instance
     * visible to all threads.
     */
    public static AdSessionHolder getInstance() {
        if (instance == null) {
            synchronized (AdSessionHolder.class) {
                if (instance == null) {
                    instance = new AdSessionHolder();
                }
            }
        }
        return instance;
    }

    public CustomReport getReport() {
        return this.report;
    }

    public AdEventListener getListener() {
        return this.listener;
    }

    public CustomAdPosResult getAdPosResult() {
        return this.adPosResult;
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void setReport(CustomReport report) {
        this.report = report;
    }

    public void setAdPosResult(CustomAdPosResult adPosResult) {
        this.adPosResult = adPosResult;
    }

    public void reset() {
        this.listener = null;
        this.adPosResult = null;
    }
}
