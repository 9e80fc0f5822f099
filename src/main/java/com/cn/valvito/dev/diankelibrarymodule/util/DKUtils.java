/*
 * Static helpers that convert dp to pixels, hand an APK file to the system installer and launch an
 * installed app by its package; each one needs only a Context.
 */
package com.cn.valvito.dev.diankelibrarymodule.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class DKUtils {

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 gives 4.5 + 0.5, which truncates to 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 调起系统安装器安装apk
     */
    public static void normalInstall(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // This flag is needed because the context may not be an Activity, and starting an activity
        // from a non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打开指定包名的app
     */
    public static void StartAPP(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // This is null when the package is not installed or has no launcher activity, and in that
        // case nothing happens and no error is raised.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
