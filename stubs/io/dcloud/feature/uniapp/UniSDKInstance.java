// Stand-in for the uni-app host (DCloud), which loads this plug-in on a phone: only what the plug-in and its host call.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
