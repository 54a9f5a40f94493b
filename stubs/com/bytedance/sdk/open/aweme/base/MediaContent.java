// Stand-in for the Douyin open SDK's media content holder (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public Object mMediaObject;
}
