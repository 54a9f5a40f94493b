/*
 * Once the owner is loaded, reports closeView's window visibility when focus is gained and GONE
 * when focus is lost.
 */
package cj.mobile;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 窗口焦点变化时上报 closeView 的可见性。
 */
public final class WindowFocusWatcher implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final AdViewHost owner;
    public WindowFocusWatcher(AdViewHost owner) { this.owner = owner; }

    @Override
    public final void onWindowFocusChanged(boolean focused) {
        if (!owner.loaded.get()) {
            return;
        }
        // lastVisible is updated even when nothing is reported, so the scroll watcher compares
        // against the latest focus state.
        owner.lastVisible = focused;
        if (owner.closeView != null && owner.reporter != null) {
            ((VisibilityObserver) owner.reporter).onVisibilityChanged(focused ? owner.closeView.getWindowVisibility() : View.GONE);
        }
    }
}
