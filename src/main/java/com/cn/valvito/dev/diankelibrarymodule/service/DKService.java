/*
 * Counts the seconds in which the target app, named by the "name" extra of the binding intent, is
 * in the foreground, shows that count in a floating window, and broadcasts AdActivity.END_MESSAGE
 * once the count reaches 30. Binding stores the package, and the binder hands back this service so
 * the bound page can call showMyInfo, which adds the window and schedules the first check. The
 * check reposts itself every second until the limit is reached. Unbinding or destroying the
 * service removes the window and any pending check.
 */
package com.cn.valvito.dev.diankelibrarymodule.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.cn.valvito.dev.diankelibrarymodule.activity.AdActivity;
import com.cn.valvito.dev.diankelibrarymodule.util.SystemTool;

/**
 * 试玩计时服务：悬浮窗显示试玩进度，目标app在前台满30秒后通知落地页
 */
public class DKService extends Service {

    private static final int PLAY_SECONDS = 30;

    private String packageName;
    private int playSeconds = 0;
    private WindowManager windowManager;
    private TextView tvInfo;
    private Handler handler = new Handler();

    /**
     * Only checks that find the target on top add a second, so time spent in other apps pauses the
     * count rather than resetting it: 10 seconds on top, 30 elsewhere and then 20 more on top
     * reach 30.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            //目标app在前台才计时
            if (TextUtils.equals(packageName, SystemTool.getTopPackage(DKService.this))) {
                playSeconds++;
                tvInfo.setText(infoText());
            }
            // This test runs whether or not a second was counted, so polling continues while the
            // target is in the background; once the limit is met no check is reposted, which means
            // the broadcast goes out once.
            if (playSeconds >= PLAY_SECONDS) {
                removeInfo();
                sendBroadcast(new Intent(AdActivity.END_MESSAGE));
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Binding in the same process returns this object, which gives the page direct access to the
     * service so it can call showMyInfo after binding.
     */
    public class DKAppBinder extends Binder {
        public DKService getService() {
            return DKService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        packageName = intent.getStringExtra("name");
        return new DKAppBinder();
    }

    /**
     * 显示试玩进度悬浮窗并开始计时
     */
    public void showMyInfo() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        tvInfo = new TextView(this);
        tvInfo.setBackgroundColor(Color.parseColor("#F9686D"));
        tvInfo.setTextColor(Color.WHITE);
        tvInfo.setPadding(16, 8, 16, 8);
        tvInfo.setText(infoText());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O, apps may only add overlays of the TYPE_APPLICATION_OVERLAY type, and
        // older releases need TYPE_PHONE; either type needs the permission to draw over other
        // apps.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // The window takes neither focus nor touches, so the app being played underneath still
        // gets all input.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.addView(tvInfo, params);

        // The first check comes a second after the window appears, so each increment stands for
        // one whole second of play.
        handler.postDelayed(checkRunnable, 1000);
    }

    private String infoText() {
        return "试玩中 " + playSeconds + "/" + PLAY_SECONDS + "秒";
    }

    /**
     * Calling this more than once is harmless: after the first removal tvInfo is null, so later
     * calls from onUnbind and onDestroy only cancel pending checks. windowManager is only set in
     * showMyInfo, and it is only used when tvInfo is set.
     */
    private void removeInfo() {
        handler.removeCallbacks(checkRunnable);
        if (tvInfo != null) {
            windowManager.removeView(tvInfo);
            tvInfo = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        removeInfo();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        removeInfo();
        super.onDestroy();
    }
}
