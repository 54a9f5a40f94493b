package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers every plug-in of the app with an engine, as Flutter's tooling writes it. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new app.basePlugin.BasePlugin());
    flutterEngine.getPlugins().add(new app.network.CfNetPlugin());
    flutterEngine.getPlugins().add(new app.auth.AppleLoginPlugin());
    flutterEngine.getPlugins().add(new com.brimetor.cf_background_service.CfBackgroundServicePlugin());
    flutterEngine.getPlugins().add(new app.flutter.FlutterPluginBridge());
    flutterEngine.getPlugins().add(new telvadex.TelvaDexPlugin());
    flutterEngine.getPlugins().add(new com.example.cf_as_juliang_platform.CfAsJuliangPlatformPlugin());
    flutterEngine.getPlugins().add(new quavetia.sso.LoginSsoPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_base_deviceinfo.CfBaseDeviceinfoPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_oaid.CfOaidPlugin());
    flutterEngine.getPlugins().add(new com.brimetor.cf_device_checker.CfDeviceCheckerPlugin());
    flutterEngine.getPlugins().add(new ad.tencent.TencentPlatformPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_mid_ad.CfMidAdPlugin());
    flutterEngine.getPlugins().add(new brimetor.login.tencent.TencentLoginPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_tencent.CfTencentPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_base_log.CfBaseLogPlugin());
    flutterEngine.getPlugins().add(new pub.brimetor.top.cf_ali_pay.AliPayPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_net_extension.NetExtensionPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_wechat.CfWechatPlugin());
    flutterEngine.getPlugins().add(new com.brimetor.cf_login_wechat.QuaveTiaWechatPlugin());
    flutterEngine.getPlugins().add(new app.pay.GaldeRenPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_base_analysis.CfBaseAnalysisPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_share.CFSharePlugin());
  }
}
