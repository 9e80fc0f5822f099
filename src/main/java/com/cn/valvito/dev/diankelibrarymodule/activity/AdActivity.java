/*
 * Runs a reward-task landing screen for one ad entity taken from static fields of
 * DiankeLibraryModule: it reports the ad as shown, downloads its APK with okdownload, launches the
 * installer, and once the package-added broadcast names the ad's package, opens that app while
 * bound to DKService. A single button drives the flow, and its label text is the state: the click
 * handler dispatches on the label, and the download listener and install receiver advance it. The
 * END_MESSAGE broadcast unbinds the service and finishes with RESULT_OK. Dropping back to the
 * previous screen through the back icon gives RESULT_CANCELED.
 */
package com.cn.valvito.dev.diankelibrarymodule.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cn.valvito.dev.diankelibrarymodule.DiankeLibraryModule;
import com.cn.valvito.dev.diankelibrarymodule.service.DKService;
import com.cn.valvito.dev.diankelibrarymodule.util.DKUtils;
import com.cn.valvito.dev.diankelibrarymodule.util.SystemTool;
import com.fendasz.moku.liulishuo.okdownload.DownloadTask;
import com.fendasz.moku.liulishuo.okdownload.SpeedCalculator;
import com.fendasz.moku.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.fendasz.moku.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.fendasz.moku.liulishuo.okdownload.core.cause.EndCause;
import com.fendasz.moku.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.fendasz.moku.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.tencent.tmsecure.dksdk.ad.DkTmAdManage;
import com.tmsdk.module.ad.StyleAdEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 跳转落地页
 */
public class AdActivity extends Activity {

    /**
     * Broadcast action that EndBindReceiver listens for; whoever sends it ends the trial session
     * and closes this screen.
     */
    public static final String END_MESSAGE = "com.cn.valvito.dev.diankelibrarymodule.endService";

    private Button btnState;
    private ImageView ivTask;
    private TextView tvEarn, tvTask, tvTips, tvDesc;
    private ProgressBar progressLoading;

    /**
     * Total byte count reported by infoReady, used as the divisor when progress converts the
     * downloaded offset to a percentage.
     */
    private long totalLength = 0;

    /**
     * Both are read from DiankeLibraryModule in initAdManage, so that module must have set them
     * before this activity starts or every ad callback here dereferences null.
     */
    private StyleAdEntity styleAdEntity;
    private DkTmAdManage manage;

    /**
     * Request codes for the two permission screens opened by startPlayService; onActivityResult
     * only acts on REQUEST_OVERLAY.
     */
    private static final int REQUEST_USE = 1;
    private static final int REQUEST_OVERLAY = 2;

    private EndBindReceiver endBindReceiver;

    /**
     * Non-null only between onServiceConnected and an unbind or disconnect; onDestroy and
     * EndBindReceiver use it as the "currently bound" flag.
     */
    private DKService dkService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first because it creates the widgets that initData and initEvent fill
        // in and attach listeners to.
        setContentView(initView(),new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Must precede initData, which reads styleAdEntity for the title and icon.
        initAdManage();
        initData();
        initEvent();
        registerInstallReceiver();
        registerPlayIntent();

    }

    /**
     * Registered for the lifetime of the activity and unregistered in onDestroy.
     */
    private void registerPlayIntent() {
        IntentFilter intentFilter =new IntentFilter(END_MESSAGE);
        endBindReceiver = new EndBindReceiver();
        registerReceiver(endBindReceiver,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (installReceiver!=null) {
            unregisterReceiver(installReceiver);
        }
        if (endBindReceiver !=null) {
            unregisterReceiver(endBindReceiver);
        }
        // EndBindReceiver clears dkService after unbinding, so this check keeps the connection
        // from being unbound a second time.
        if (dkService !=null) {
            unbindService(overlayService);
        }
    }

    /**
     * The "package" data scheme is required, because package broadcasts carry a package: URI and a
     * filter without the scheme would not match them.
     */
    public void registerInstallReceiver() {
        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        installFilter.addDataScheme("package");
        registerReceiver(installReceiver, installFilter);
    }

    /**
     * 监听app安装卸载广播
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        // Replaced and removed actions are also delivered, but only ACTION_PACKAGE_ADDED is acted
        // on.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)) {
                    // The scheme-specific part of a package: URI is the bare package name, so this
                    // compares the installed package with the ad's mPkgName.
                    if (intent.getData() != null
                            && intent.getData().getSchemeSpecificPart().equals(styleAdEntity.mPkgName)) {
                        try {
                            //app安装成功回调
                            manage.onAdAppInstall(styleAdEntity);
                            //app激活回调
                            manage.onAdAppActive(styleAdEntity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //安装完成进入体验页
                        btnState.setText("点击试玩");
                    }
                }
            }
        }
    };
    /**
     * The button label doubles as the task state, so any change to these literal strings must be
     * made in initData, taskEnd, installReceiver and here together, or clicks stop matching a
     * branch.
     */
    private void initEvent() {
        btnState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start state: reports click and download-begin to manage before the download
                // itself is queued.
                if (btnState.getText().toString().equals("开始任务")) {
                    //监听广告点击
                    manage.onAdClick(styleAdEntity);
                    //app下载开始回调
                    manage.onAdDownBegin(styleAdEntity);
                    downLoadApk();
                } else if (btnState.getText().toString().equals("安装")) {
                    //app安装
                    DKUtils.normalInstall(AdActivity.this,
                            Environment.getExternalStorageDirectory() + File.separator
                                    + styleAdEntity.mDownloadUrl.replace("http://imtt.dd.qq.com/16891/apk/",""));
                } else if (btnState.getText().toString().equals("点击试玩")) {
                    // Reached only after installReceiver has relabelled the button for the ad's
                    // package.
                    startPlayService();

                }
            }
        });
    }

    /**
     * Gates on two permissions in order, each time opening its settings screen and returning
     * early; the service is bound and the app launched only once both checks pass.
     */
    private void startPlayService() {

        //判断使用权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SystemTool.hasUsageAccess(AdActivity.this)) {
            // When the device has no usage-access settings screen, the check is skipped and
            // execution falls through to the overlay check.
            if (SystemTool.hasUsageAccessSettings(AdActivity.this)) {
                Intent intentPermission = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                Toast.makeText(AdActivity.this, "需要取的查看手机app运行时间的权限", Toast.LENGTH_SHORT).show();
                startActivityForResult(intentPermission, REQUEST_USE);
                return;
            }
        }

        //判断悬浮权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(AdActivity.this)) {
            // The package: URI opens the overlay permission page for this app specifically rather
            // than the global list.
            Intent intentPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                    , Uri.parse("package:" + getPackageName()));
            Toast.makeText(AdActivity.this, "需要取得权限以使用悬浮窗", Toast.LENGTH_SHORT).show();
            startActivityForResult(intentPermission, REQUEST_OVERLAY);
            return;
        }

        // The package name is passed as the "name" extra so the service knows which app is being
        // tried.
        Intent intent = new Intent(AdActivity.this,DKService.class);
        intent.putExtra("name",styleAdEntity.mPkgName);
        // BIND_AUTO_CREATE creates the service if needed; the app is launched right away, without
        // waiting for onServiceConnected.
        bindService(intent,overlayService,Context.BIND_AUTO_CREATE);
        //打开app
        DKUtils.StartAPP(AdActivity.this,styleAdEntity.mPkgName);
    }

    /**
     * Binding only succeeds if DKService returns a DKService.DKAppBinder from onBind, given the
     * cast below.
     */
    private ServiceConnection overlayService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the service reference and immediately asks it to show its info, which needs
            // the overlay permission checked in startPlayService.
            dkService =((DKService.DKAppBinder)service).getService();
            dkService.showMyInfo();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service process dies unexpectedly, not on unbindService, so the
            // other paths clear dkService themselves.
            dkService = null;
        }
    };

    /**
     * Shows the ad's title and icon and puts the button into its first state, with the progress
     * bar hidden.
     */
    private void initData() {
        tvTask.setText(styleAdEntity.mMainTitle);
        Glide.with(AdActivity.this).load(styleAdEntity.mIconUrl).into(ivTask);
        btnState.setText("开始任务");
        showButton(true);

    }

    /**
     * Reports the ad impression as soon as the screen opens, before any user action.
     */
    private void initAdManage() {
        styleAdEntity = DiankeLibraryModule.adEntity;
        manage = DiankeLibraryModule.mDkTmAdManage;
        manage.onAdShow(styleAdEntity);
    }


    /**
     * Builds the whole view tree in code: a back icon pinned at the top left and the task content
     * centred in a white full-screen RelativeLayout.
     */
    private RelativeLayout initView() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams contentParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                        , RelativeLayout.LayoutParams.WRAP_CONTENT);

        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // These margins are raw pixels, unlike the dip2px values used for the back icon.
        contentParams.leftMargin = 48;
        contentParams.rightMargin = 48;

        // 24dp square icon, offset 16dp from the top and 8dp from the left.
        RelativeLayout.LayoutParams backParams =
                new RelativeLayout.LayoutParams(DKUtils.dip2px(this, 24), DKUtils.dip2px(this, 24));

        backParams.topMargin = DKUtils.dip2px(this, 16);
        backParams.leftMargin = DKUtils.dip2px(this, 8);


        relativeLayout.addView(backView(), backParams);
        relativeLayout.addView(initCenterLayout(), contentParams);

        return relativeLayout;
    }

    /**
     * Loads icon_back.png from assets; if opening fails, the stream stays null and the drawable is
     * built from a null stream.
     */
    private ImageView backView() {
        ImageView backView = new ImageView(this);
        InputStream is = null;
        try {
            is = getAssets().open("icon_back.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The drawable is created before the stream is closed, because createFromStream reads the
        // data during this call.
        backView.setImageDrawable(Drawable.createFromStream(is, null));
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        backView.setScaleType(ImageView.ScaleType.FIT_XY);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToWeb(false);
            }
        });
        return backView;
    }


    /**
     * Stacks vertically the icon, title, description, reward text, tips, progress bar and button;
     * the progress bar and button share one LayoutParams and only one of them is visible at a
     * time.
     */
    private View initCenterLayout() {

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);


        ivTask = new ImageView(this);

        LinearLayout.LayoutParams taskParams = new LinearLayout.LayoutParams(DKUtils.dip2px(this, 150)
                , DKUtils.dip2px(this, 150));
        // Together with the text views' topMargin, the icon and title end up 48px apart.
        taskParams.bottomMargin = 24;
        ivTask.setScaleType(ImageView.ScaleType.FIT_XY);
        linearLayout.addView(ivTask, taskParams);


        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by all four text views, so each gets the same 24px top
        // margin.
        textParams.topMargin = 24;

        tvTask = new TextView(this);
        tvTask.setTextColor(Color.parseColor("#4d4d4d"));
        tvTask.getPaint().setFakeBoldText(true);
        tvTask.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTask.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        linearLayout.addView(tvTask, textParams);

        tvDesc = new TextView(this);
        tvDesc.setTextColor(Color.parseColor("#999999"));
        tvDesc.getPaint().setFakeBoldText(true);
        tvDesc.setGravity(Gravity.CENTER_HORIZONTAL);
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvDesc.setText("下载并打开app点击试玩30秒\n可获得奖励");
        linearLayout.addView(tvDesc, textParams);


        tvEarn = new TextView(this);
        tvEarn.setTextColor(Color.parseColor("#F9686D"));
        tvEarn.getPaint().setFakeBoldText(true);
        tvEarn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tvEarn.setText("+200肥料");
        linearLayout.addView(tvEarn, textParams);

        tvTips = new TextView(this);
        tvTips.setTextColor(Color.parseColor("#F9686D"));
        tvTips.getPaint().setFakeBoldText(true);
        tvTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTips.setText("\n下载安装后不要直接打开！！！请返回本页面\n点击下方按钮开始任务，否则视为无效!");
        linearLayout.addView(tvTips, textParams);


        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.leftMargin = 24;
        btnParams.rightMargin = 24;
        btnParams.topMargin = 78;

        // Horizontal style gives a determinate bar; max 100 matches the percentage computed in
        // progress.
        progressLoading = new ProgressBar(AdActivity.this, null, android.R.attr.progressBarStyleHorizontal);
        progressLoading.setMax(100);

        // Level 10000 is the maximum ClipDrawable level, so the grey background always draws in
        // full width.
        ClipDrawable backgroundDrawable = new ClipDrawable(new ColorDrawable(Color.parseColor("#fff7f7f7")), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        backgroundDrawable.setLevel(10000);

        ClipDrawable progressDrawable = new ClipDrawable(new ColorDrawable(Color.parseColor("#F9686D")), Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // 二级进度和主进度共用同一个 drawable
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, progressDrawable, progressDrawable});

        // The ProgressBar finds its layers by these ids and sets the clip level of the progress
        // layers as progress changes.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);

        progressLoading.setProgressDrawable(layerDrawable);
        linearLayout.addView(progressLoading, btnParams);

        btnState = new Button(AdActivity.this);
        btnState.setBackgroundColor(Color.parseColor("#F9686D"));
        btnState.setTextColor(Color.WHITE);
        linearLayout.addView(btnState, btnParams);

        return linearLayout;
    }

    /**
     * true shows the button and hides the progress bar; false does the reverse while a download
     * runs.
     */
    private void showButton(boolean isStartTask) {
        btnState.setVisibility(isStartTask?View.VISIBLE:View.GONE);
        progressLoading.setVisibility(isStartTask?View.GONE:View.VISIBLE);
    }

    /**
     * Saves the APK to the external storage root under the download URL with a fixed prefix
     * removed, e.g. a URL whose remainder after that prefix is a.apk becomes the file a.apk in
     * that directory; the install paths rebuild the same name the same way.
     */
    private void downLoadApk() {

        // setPassIfAlreadyCompleted(false) downloads again even if the file is already complete,
        // and progress callbacks are throttled to at most one per 30 ms.
        new DownloadTask.Builder(styleAdEntity.mDownloadUrl, Environment.getExternalStorageDirectory())
                .setFilename(styleAdEntity.mDownloadUrl.replace("http://imtt.dd.qq.com/16891/apk/", ""))
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(false)
                .build()
                .enqueue(new DownloadListener4WithSpeed() {
                    @Override
                    public void taskStart(DownloadTask task) {
                        showButton(false);
                    }

                    @Override
                    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {

                    }

                    @Override
                    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
                    }

                    @Override
                    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                        // Arrives before any progress callback, so totalLength is set by the time
                        // progress divides by it.
                        totalLength = info.getTotalLength();
                    }

                    @Override
                    public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {


                    }

                    @Override
                    public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
                        // Float division avoids truncating to zero: 2,500,000 of 10,000,000 bytes
                        // gives 0.25 × 100 = 25.
                        int currentProgress = (int) ((float) currentOffset / totalLength * 100);
                        progressLoading.setProgress(currentProgress);
                    }

                    @Override
                    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {
                    }

                    @Override
                    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
                        // On success the button moves to the install state, the saved path is
                        // reported to manage, and the installer opens at once; any other end cause
                        // only brings the button back with its label unchanged, so a click
                        // restarts the download.
                        if (cause == EndCause.COMPLETED) {

                            btnState.setText("安装");
                            showButton(true);
                            manage.onAdDownSucess(styleAdEntity,
                                    Environment.getExternalStorageDirectory() + File.separator
                                            + styleAdEntity.mDownloadUrl.replace("http://imtt.dd.qq.com/16891/apk/",""));
                            DKUtils.normalInstall(AdActivity.this,
                                    Environment.getExternalStorageDirectory() + File.separator
                                            + styleAdEntity.mDownloadUrl.replace("http://imtt.dd.qq.com/16891/apk/",""));

                        } else {
                            showButton(true);
                        }
                    }
                });

    }

    /**
     * isOK selects RESULT_OK only from EndBindReceiver; the back icon passes false.
     */
    private void backToWeb(boolean isOK) {
        setResult(isOK?RESULT_OK:RESULT_CANCELED);
        finish();
    }


    /**
     * Settings screens report no useful result code, so the permission itself is checked again
     * instead of resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_USE results fall through here with no action; the user must click the button
        // again.
        if (requestCode == REQUEST_OVERLAY
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(AdActivity.this)) {
                Toast.makeText(AdActivity.this, "未获取到悬浮窗权限", Toast.LENGTH_SHORT).show();
            } else {
                startPlayService();
            }
        }
    }


    /**
     * Inner class so it can reach dkService and overlayService of the enclosing activity.
     */
    public class EndBindReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing unless a trial is bound; otherwise it unbinds, clears the reference so
            // onDestroy skips a second unbind, and returns RESULT_OK.
            if (dkService !=null) {
                unbindService(overlayService);
                dkService = null;
                backToWeb(true);
            }
        }
    }
}
