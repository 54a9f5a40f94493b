package top.brimetor.cf_share.douyin

import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.ShareToContact

/** Hears the Douyin answer that DouYinEntryActivity hands to CFShareDouYinFriendProvider. */
interface ShareResponseListener {
    fun onShareResponse(response: Share.Response)
    fun onContactShareResponse(response: ShareToContact.Response)
}
