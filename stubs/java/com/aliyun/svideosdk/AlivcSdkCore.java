// Stand-in for the short-video SDK (a video engine behind a licence, not served here): the
// licence check, which always refuses. Nothing passes it.
package com.aliyun.svideosdk;

import android.content.Context;

public class AlivcSdkCore {
    public static boolean register(Context context) {
        return false;
    }
}
