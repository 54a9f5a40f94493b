// Stand-in for the Douyin open SDK's share-to-contacts request/response (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.douyin;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

public class ShareToContact {
    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public ContactHtmlObject htmlObject;
    }

    public static class Response extends BaseResp {
    }
}
