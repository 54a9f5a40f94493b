/*
 * Receives callbacks from the DouYin open SDK. onCreate builds the API and hands it the launching
 * intent, with this activity as handler. The SDK then calls onResp or onErrorIntent, which forward
 * the outcome to CFShareDouYinFriendProvider and close the screen.
 */
package top.brimetor.cf_share.douyin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import top.brimetor.cf_base_log.CfBaseLogger

class DouYinEntryActivity : Activity(), IApiEventHandler {
    /**
     * Null until onCreate; assigned once per activity instance.
     */
    var douYinApi: DouYinOpenApi? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        douYinApi = DouYinOpenApiFactory.create(this)
        // Must follow creation of the API; the SDK parses this intent and calls back onReq, onResp
        // or onErrorIntent here.
        douYinApi?.handleIntent(getIntent(), this)
    }

    /**
     * Incoming requests are ignored and the screen stays open.
     */
    override fun onReq(req: BaseReq?) {

    }

    /**
     * Logs the intent extras, answers a pending share as failed (no response comes for this
     * intent) and closes this screen.
     */
    override fun onErrorIntent(intent: Intent?) {
        CfBaseLogger.getInstance()
            .infoWithTag("CFShare", "Intent出错,:${intent?.extras}")
        CFShareDouYinFriendProvider.onContactShareResponse(
            ShareToContact.Response().apply { errorCode = -1; errorMsg = "Intent出错" })
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Only the two share response types are forwarded and finish the activity; any other
        // response leaves it open.
        when (resp) {
            is ShareToContact.Response -> {
                CFShareDouYinFriendProvider
                    .onContactShareResponse(resp)
                finish()
            }
            is Share.Response -> {
                CFShareDouYinFriendProvider
                    .onShareResponse(resp)
                finish()
            }
        }
    }

}
