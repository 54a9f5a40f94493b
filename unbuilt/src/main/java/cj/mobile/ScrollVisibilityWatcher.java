/*
 * Handles scroll changes at most once per 200 ms. It reports closeView's visibility to the
 * reporter when that visibility flips, and it fires the owner's exposure the first time closeView
 * is visible.
 */
package cj.mobile;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听滚动时的可见性变化，并在首次可见时触发曝光。
 */
public final class ScrollVisibilityWatcher implements ViewTreeObserver.OnScrollChangedListener {
    public final AdViewHost owner;
    public long lastScrollTime;

    public ScrollVisibilityWatcher(AdViewHost owner) {
        this.owner = owner;
        this.lastScrollTime = 0L;
    }

    @Override
    public final void onScrollChanged() {
        // 限频 200ms
        if (System.currentTimeMillis() - lastScrollTime < 200L) {
            return;
        }
        lastScrollTime = System.currentTimeMillis();

        // A null visibleRectMode turns off reporting but not the exposure check below. When set,
        // it selects rect-based or focus-based visibility.
        if (owner.closeView != null && owner.reporter != null && owner.visibleRectMode != null) {
            if (owner.visibleRectMode) {
                Rect rect = new Rect();
                boolean visible = owner.closeView.getGlobalVisibleRect(rect);
                // A report is sent only on a change: the window visibility when visible, GONE
                // otherwise. lastVisible is shared with the focus watcher.
                if (owner.lastVisible != visible) {
                    owner.lastVisible = visible;
                    ((VisibilityObserver) owner.reporter).onVisibilityChanged(visible ? owner.closeView.getWindowVisibility() : View.GONE);
                }
            } else {
                boolean hasFocus = owner.closeView.hasWindowFocus();
                if (owner.lastVisible != hasFocus) {
                    owner.lastVisible = hasFocus;
                    ((VisibilityObserver) owner.reporter).onVisibilityChanged(hasFocus ? owner.closeView.getWindowVisibility() : View.GONE);
                }
            }
        }

        if (!owner.exposed.get()) {
            if (owner.isVisible(owner.closeView)) {
                owner.exposed.set(true);
                owner.onExposed();
            }
        }
    }
}
