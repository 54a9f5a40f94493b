/*
 * Connects the upload-state event stream to the plugin. On listen it posts to the main thread to
 * store the sink and replay the cached last state, so a late subscriber still sees the latest
 * status. On cancel it posts removal of the sink. Posting keeps sink changes in order with the
 * plugin's state updates.
 */
package top.brimetor.cf_base_log;

import io.flutter.plugin.common.EventChannel;

public class UploadStateHandler implements EventChannel.StreamHandler {
    public final CfBaseLogPlugin plugin;

    public UploadStateHandler(CfBaseLogPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        CfBaseLogPlugin.getMainHandler(this.plugin).post(() -> {
            CfBaseLogPlugin.setEventSink(this.plugin,events);
            if (CfBaseLogPlugin.getLastState(this.plugin) != null) {
                events.success(CfBaseLogPlugin.getLastState(this.plugin));
            }
        });
    }

    @Override
    public void onCancel(Object arguments) {
        CfBaseLogPlugin.getMainHandler(this.plugin).post(() -> {
            CfBaseLogPlugin.setEventSink(this.plugin,null);
        });    }
}
