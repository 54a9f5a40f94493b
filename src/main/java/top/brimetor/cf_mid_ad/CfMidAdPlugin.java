/*
 * Reports app foreground and background changes to Flutter over the "cf_mid_ad" method channel,
 * and answers a platform version query on the same channel. The channel is created when the engine
 * attaches. The process lifecycle observer is added when an activity attaches and removed when it
 * detaches, so lifecycle events reach Dart only while an activity is attached.
 */
package top.brimetor.cf_mid_ad;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CfMidAdPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, DefaultLifecycleObserver {
	/// The MethodChannel that will the communication between Flutter and native Android
	public MethodChannel channel;

	
	@Override
	public void onAttachedToActivity(@NonNull ActivityPluginBinding binding)
	{
		// When the process is already started, adding the observer replays onStart at once, so
		// Dart gets a false flag right away; the channel must already exist from
		// onAttachedToEngine.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	@Override
	public void onDetachedFromActivityForConfigChanges()
	{

	}

	@Override
	public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding)
	{

	}

	@Override
	public void onDetachedFromActivity()
	{
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
	}

		
	@Override
	public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
		channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cf_mid_ad");
		channel.setMethodCallHandler(this);
	}

	@Override
	public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
		if (call.method.equals("getPlatformVersion")) {
			result.success("Android " + android.os.Build.VERSION.RELEASE);
		} else {
			result.notImplemented();
		}
	}

	@Override
	public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
		channel.setMethodCallHandler(null);
	}

	@Override
	public void onStart(@NonNull LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onStart(owner);
		// Both directions use the same event name; false here means the process has come to the
		// foreground.
		channel.invokeMethod("lifecycle_stop", false);
	}
	
	@Override
	public void onStop(@NonNull LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onStop(owner);
		// True means the whole process has gone to the background.
		channel.invokeMethod("lifecycle_stop", true);
	}

}
