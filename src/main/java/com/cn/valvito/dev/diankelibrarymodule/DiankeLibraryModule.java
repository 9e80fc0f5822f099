/*
 * Hands the ad entity and its report manager to the landing page through static fields, then
 * starts that page for a result with the caller's request code; the fields must be set before the
 * start so the page finds them, and each call replaces the previous pair.
 */
package com.cn.valvito.dev.diankelibrarymodule;

import android.app.Activity;
import android.content.Intent;

import com.cn.valvito.dev.diankelibrarymodule.activity.AdActivity;
import com.tencent.tmsecure.dksdk.ad.DkTmAdManage;
import com.tmsdk.module.ad.StyleAdEntity;

/**
 * 模块入口：保存广告与上报管理，打开落地页
 */
public class DiankeLibraryModule {

    public static StyleAdEntity adEntity;
    public static DkTmAdManage mDkTmAdManage;

    /**
     * 打开落地页，结果在调用方的 onActivityResult 中返回：-1 试玩完成，0 返回
     */
    public static void openAdActivity(Activity activity, DkTmAdManage manage, StyleAdEntity entity, int requestCode) {
        mDkTmAdManage = manage;
        adEntity = entity;
        activity.startActivityForResult(new Intent(activity, AdActivity.class), requestCode);
    }
}
