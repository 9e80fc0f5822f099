// Stand-in for the closed ad SDK's report manager: each report is one log line, nothing is sent.
package com.tencent.tmsecure.dksdk.ad;

import android.util.Log;

import com.tmsdk.module.ad.StyleAdEntity;

public class DkTmAdManage {
    private static final String TAG = "DkTmAdManage";

    public void onAdShow(StyleAdEntity entity) {
        Log.i(TAG, "onAdShow " + entity.mPkgName);
    }

    public void onAdClick(StyleAdEntity entity) {
        Log.i(TAG, "onAdClick " + entity.mPkgName);
    }

    public void onAdDownBegin(StyleAdEntity entity) {
        Log.i(TAG, "onAdDownBegin " + entity.mPkgName);
    }

    public void onAdDownSucess(StyleAdEntity entity, String path) {
        Log.i(TAG, "onAdDownSucess " + entity.mPkgName + " " + path);
    }

    public void onAdAppInstall(StyleAdEntity entity) {
        Log.i(TAG, "onAdAppInstall " + entity.mPkgName);
    }

    public void onAdAppActive(StyleAdEntity entity) {
        Log.i(TAG, "onAdAppActive " + entity.mPkgName);
    }
}
