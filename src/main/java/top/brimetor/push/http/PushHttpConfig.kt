package top.brimetor.push.http

/** The push base URL Dart sets through "push:base_url". */
object PushHttpConfig {
    var baseUrl: String = ""
}
