/*
 * Reads the system usage statistics to tell whether this app may read them and which app most
 * recently came to the foreground. Access is inferred rather than asked for: a query that returns
 * nothing counts as not granted.
 */
package com.cn.valvito.dev.diankelibrarymodule.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

public class SystemTool {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * 是否已取得查看应用使用情况的权限：能查到近一天的使用记录即为已授权
     */
    public static boolean hasUsageAccess(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> list = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DAY, now);
        // An empty result also comes from a device that recorded no use in the last day, and that
        // case reads as no access too.
        return list != null && !list.isEmpty();
    }

    /**
     * 系统是否有使用情况访问权限的设置页
     */
    public static boolean hasUsageAccessSettings(Context context) {
        // Starting the settings intent when no activity matches it would throw
        // ActivityNotFoundException, so this check lets callers avoid that.
        return !context.getPackageManager().queryIntentActivities(
                new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * 当前在前台的app包名，取自近一小时的使用事件
     */
    public static String getTopPackage(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = manager.queryEvents(now - HOUR, now);
        // A single Event object is refilled by each getNextEvent call rather than allocated per
        // event.
        UsageEvents.Event event = new UsageEvents.Event();
        String top = null;
        // The last MOVE_TO_FOREGROUND event within the past hour wins: events for A and then B
        // give B. The method returns null if there is no such event, including when an app stayed
        // on top for more than an hour without a new event.
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                top = event.getPackageName();
            }
        }
        return top;
    }
}
