// Stand-in for the Douyin open SDK's publish share request/response (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Share {
    public static class Request extends BaseReq {
        public boolean shareToPublish;
        public MediaContent mMediaContent;
    }

    public static class Response extends BaseResp {
    }
}
