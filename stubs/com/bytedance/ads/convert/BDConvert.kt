// Stand-in for the Bytedance BDConvert (Juliang/Ocean Engine attribution) SDK: records and prints the calls, reports nothing.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.config.BDConvertConfig
import java.util.concurrent.CopyOnWriteArrayList

object BDConvert {
    val calls = CopyOnWriteArrayList<String>()

    fun init(context: Context, config: BDConvertConfig, activity: Activity? = null) =
        record("init $config activity=${activity?.javaClass?.simpleName}")

    fun sendLaunchEvent(context: Context) = record("sendLaunchEvent")

    private fun record(call: String) {
        calls.add(call)
        println("[BDConvert stand-in] $call")
    }
}
