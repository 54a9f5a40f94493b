// Stand-in for the Bytedance BDConvert (Juliang/Ocean Engine attribution) SDK config: only the members the app sets.
package com.bytedance.ads.convert.config

class BDConvertConfig {
    var enableLog: Boolean = false
    var enableIPFetch: Boolean = true
    var autoSendLaunchEvent: Boolean = true

    override fun toString() = "enableLog=$enableLog enableIPFetch=$enableIPFetch autoSendLaunchEvent=$autoSendLaunchEvent"
}
