/*
 * Triggers the owner's one-time exposure from layout passes of closeView: once isVisible holds, it
 * sets the exposed flag, calls onExposed and detaches itself.
 */
package cj.mobile;

import android.view.View;

/**
 * 监听 closeView 的布局变化，一旦满足可见条件立即触发曝光并自注销。
 */
public final class LayoutChangeWatcher implements View.OnLayoutChangeListener {
    public final AdViewHost owner;
    public LayoutChangeWatcher(AdViewHost owner) { this.owner = owner; }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // If the exposed flag was already set, possibly by the scroll watcher, this listener only
        // detaches so later layouts stop calling it.
        if (owner.exposed.get()) {
            if (owner.closeView != null) {
                owner.closeView.removeOnLayoutChangeListener(this);
            }
            return;
        }
        if (owner.isVisible(owner.closeView)) {
            owner.exposed.set(true);
            owner.onExposed();
            if (owner.closeView != null) {
                owner.closeView.removeOnLayoutChangeListener(this);
            }
        }
    }
}
