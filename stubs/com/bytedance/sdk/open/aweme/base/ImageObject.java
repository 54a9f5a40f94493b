// Stand-in for the Douyin open SDK's image media object (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class ImageObject {
    public ArrayList<String> mImagePaths;
}
