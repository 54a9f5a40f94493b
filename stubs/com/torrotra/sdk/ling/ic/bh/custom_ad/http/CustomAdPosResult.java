// Stand-in for the torrotra ad SDK's ad position result (com.torrotra.sdk.ling.ic.bh.custom_ad.http.CustomAdPosResult): the video fields the player reads.
package com.torrotra.sdk.ling.ic.bh.custom_ad.http;

public class CustomAdPosResult {
    public VideoBean video = new VideoBean();
    public String icon;

    public String getIconUrl() {
        return icon;
    }

    public static class VideoBean {
        public String url;
        public String cover;
        public int min_time;
        public boolean can_skip;

        public boolean isCanSkip() {
            return can_skip;
        }
    }
}
