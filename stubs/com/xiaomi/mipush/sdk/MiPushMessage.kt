// Stand-in for the Xiaomi push SDK message (com.xiaomi.mipush.sdk.MiPushMessage, not served).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushMessage(var content: String? = null) : Serializable
