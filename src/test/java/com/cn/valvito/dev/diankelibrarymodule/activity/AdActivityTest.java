/*
 * Robolectric tests drive AdActivity from its opening through DiankeLibraryModule to the end of
 * the trial play. A local HTTP server answers every path with the icon bytes and is also set as
 * the HTTP proxy, so the ad's remote download URL reaches it. Its answer for the apk path can be
 * held back by the gate latch and given another status through apkStatus. Every test calls open
 * first, which resets that shared server state and builds the page. Reports are checked through
 * the log lines written by the report manager.
 */
package com.cn.valvito.dev.diankelibrarymodule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.valvito.dev.diankelibrarymodule.DiankeLibraryModule;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tmsecure.dksdk.ad.DkTmAdManage;
import com.tmsdk.module.ad.StyleAdEntity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    private static final String PKG = "com.example.game";
    private static HttpServer server;
    /**
     * These fields are volatile because the test thread writes them and the server thread reads
     * them; gate holds back the apk response until it is counted down, and served drops to zero
     * once that response is closed.
     */
    private static volatile int apkStatus;
    private static volatile CountDownLatch gate, served;

    private Activity caller;
    private AdActivity page;

    @BeforeClass
    public static void serve() throws Exception {
        // The same bytes serve as both the icon and the "apk", so a finished download can be
        // compared byte for byte with this file.
        byte[] icon = Files.readAllBytes(Paths.get("src/main/assets/icon_back.png"));
        // Port 0 lets the system pick a free port; the tests read the port back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean apk = exchange.getRequestURI().getPath().endsWith("/16891/apk/game.apk");
            try {
                // The wait gives up after 5 seconds and the response is sent anyway; an interrupt
                // is ignored in the same way.
                if (apk) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            int status = apk ? apkStatus : 200;
            // A length of -1 tells the server there is no body, so non-200 answers carry no
            // content.
            exchange.sendResponseHeaders(status, status == 200 ? icon.length : -1);
            if (status == 200) exchange.getResponseBody().write(icon);
            exchange.close();
            // served is counted down only after close, so a test waiting on it knows the whole apk
            // response has been sent.
            if (apk) served.countDown();
        });
        server.start();
        // Routing plain-HTTP requests through the server as a proxy keeps the full request URL, so
        // the path check above still matches the remote download address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * A latch of 0 lets the apk through at once, and status 200 makes it succeed; tests that want
     * otherwise change these after this call. The page is built from the exact intent the module
     * started, and setup runs it through create, start and resume.
     */
    private ShadowActivity.IntentForResult open() {
        apkStatus = 200;
        gate = new CountDownLatch(0);
        served = new CountDownLatch(1);
        StyleAdEntity ad = new StyleAdEntity();
        ad.mPkgName = PKG;
        ad.mMainTitle = "测试游戏";
        ad.mDownloadUrl = "http://imtt.dd.qq.com/16891/apk/game.apk";
        ad.mIconUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        caller = Robolectric.setupActivity(Activity.class);
        DiankeLibraryModule.openAdActivity(caller, new DkTmAdManage(), ad, 9);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        page = Robolectric.buildActivity(AdActivity.class, started.intent).setup().get();
        return started;
    }

    /** The page's views: 0 back, then 1 icon, 2 title, 3 description, 4 reward, 5 tips, 6 progress, 7 button. */
    private View view(int index) {
        // This relies on the page layout: the root's first child is the back image, and its second
        // child is a group that holds the other seven views in order.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return index == 0 ? root.getChildAt(0) : ((ViewGroup) root.getChildAt(1)).getChildAt(index - 1);
    }

    private String button() {
        return ((TextView) view(7)).getText().toString();
    }

    private boolean logged(String line) {
        // Each entry is compared with the full "method package" text that the report manager logs.
        return ShadowLog.getLogsForTag("DkTmAdManage").stream().anyMatch(item -> item.msg.equals(line));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 500 rounds of 10 ms, which is the five seconds; idling the main looper runs
        // the callbacks the download thread has posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private File apk() {
        return new File(Environment.getExternalStorageDirectory(), "game.apk");
    }

    private void assertInstallerStarted() {
        // getNextStartedActivity consumes the intent it returns, so a second call sees the next
        // started activity.
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private void installed(String pkg) {
        // The data is a "package:" URI, as in a real package-added broadcast; idling afterwards
        // lets the page's receiver run before the test asserts.
        page.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowUsageStatsManager usage() {
        return shadowOf((UsageStatsManager) page.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    /** Opens the page at "点击试玩", with usage access granted and, if asked, the overlay too. */
    private void readyToPlay(boolean overlay) {
        open();
        installed(PKG);
        long now = System.currentTimeMillis();
        // One daily usage record makes the one-day query in SystemTool.hasUsageAccess non-empty,
        // which the page then takes as usage access granted.
        usage().addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(PKG).setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).build());
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    /**
     * This registers an activity for the intent so that queries for it match, for example the
     * usage access settings page or the launcher intent that getLaunchIntentForPackage looks up.
     */
    private void resolve(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The floating windows, beside the pages' own. */
    private List<TextView> windows() {
        // The pages' own windows are not TextViews, so filtering on TextView leaves only the
        // overlay that DKService adds.
        return ((ShadowWindowManagerImpl) Shadow.extract(page.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> v instanceof TextView).map(v -> (TextView) v).collect(Collectors.toList());
    }

    /**
     * The icon is fetched on another thread, so only that image is awaited; the back image is set
     * at once.
     */
    @Test
    public void openShowsTheAd() throws Exception {
        assertEquals(9, open().requestCode);
        assertEquals("测试游戏", ((TextView) view(2)).getText().toString());
        assertEquals("下载并打开app点击试玩30秒\n可获得奖励", ((TextView) view(3)).getText().toString());
        assertEquals("+200肥料", ((TextView) view(4)).getText().toString());
        assertNotNull(((ImageView) view(0)).getDrawable());
        assertTrue(await(() -> ((ImageView) view(1)).getDrawable() != null));
        assertEquals("开始任务", button());
        assertEquals(View.VISIBLE, view(7).getVisibility());
        assertEquals(View.GONE, view(6).getVisibility());
        assertTrue(logged("onAdShow " + PKG));
    }

    /**
     * RESULT_CANCELED is the 0 that the module's own comment names as the back result.
     */
    @Test
    public void backEndsWithResultCanceled() {
        open();
        view(0).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    /**
     * Closing the gate before the click holds the download, so the progress state can be seen with
     * the button hidden; opening it lets the download finish, and the installer then starts
     * without a second click.
     */
    @Test
    public void startTaskDownloadsThenOpensInstaller() throws Exception {
        open();
        gate = new CountDownLatch(1);
        view(7).performClick();
        assertTrue(logged("onAdClick " + PKG) && logged("onAdDownBegin " + PKG));
        assertTrue(await(() -> view(6).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, view(7).getVisibility());
        gate.countDown();
        assertTrue(await(() -> "安装".equals(button())));
        assertEquals(View.VISIBLE, view(7).getVisibility());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/icon_back.png")), Files.readAllBytes(apk().toPath()));
        assertTrue(logged("onAdDownSucess " + PKG + " " + apk().getPath()));
        assertInstallerStarted();
    }

    /**
     * A 404 ends the download with an error. The sleep gives the worker thread time to post that
     * end after the response closes, and idling then runs it, after which the button is back in
     * its starting state.
     */
    @Test
    public void failedDownloadOffersNoInstall() throws Exception {
        open();
        apkStatus = 404;
        view(7).performClick();
        assertTrue(served.await(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始任务", button());
        assertEquals(View.VISIBLE, view(7).getVisibility());
    }

    /**
     * Clearing drops the installer start that followed the download, so the assertion checks the
     * one started by pressing the button.
     */
    @Test
    public void installButtonOpensInstaller() throws Exception {
        open();
        view(7).performClick();
        assertTrue(await(() -> "安装".equals(button())));
        shadowOf(page).clearNextStartedActivities();
        view(7).performClick();
        assertInstallerStarted();
    }

    /**
     * A package-added broadcast for any other package leaves the button as it was; only the ad's
     * own package advances it.
     */
    @Test
    public void installOfTheAdsPackageOffersTryPlay() {
        open();
        installed("com.example.other");
        assertEquals("开始任务", button());
        installed(PKG);
        assertTrue(logged("onAdAppInstall " + PKG) && logged("onAdAppActive " + PKG));
        assertEquals("点击试玩", button());
    }

    /**
     * No usage record is added here, so access reads as missing; request code 1 is the one the
     * page uses for the usage access settings.
     */
    @Test
    public void missingUsageAccessOpensItsSettings() {
        open();
        installed(PKG);
        resolve(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), "com.android.settings");
        view(7).performClick();
        assertEquals("需要取的查看手机app运行时间的权限", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.intent.getAction());
        assertEquals(1, started.requestCode);
    }

    /**
     * Both results arrive with RESULT_CANCELED, and only the permission changes between them, so
     * the page must check the overlay permission again rather than trust the result code.
     */
    @Test
    public void missingOverlayIsAskedForUntilGranted() {
        readyToPlay(false);
        view(7).performClick();
        assertEquals("需要取得权限以使用悬浮窗", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals(Uri.parse("package:com.cn.valvito.dev.diankelibrarymodule"), started.intent.getData());
        assertEquals(2, started.requestCode);
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未获取到悬浮窗权限", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows().size());
    }

    /**
     * The stepped times trace the pause rule: 10 seconds with the ad's app on top count 10, and 30
     * seconds with another app on top add nothing. After the ad's app returns, 20 of the next 25
     * seconds reach 30, which ends the page with RESULT_OK, removes the overlay and unbinds the
     * service.
     */
    @Test
    public void tryPlayLaunchesTheAppAndThirtySecondsOfItEndTheTask() {
        readyToPlay(true);
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), PKG);
        // Starting 5 seconds back keeps every event inside the one-hour window that getTopPackage
        // reads; the later stamps start + 1 and start + 2 decide which event is the last one.
        long start = System.currentTimeMillis() - 5000;
        usage().addEvent(PKG, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        view(7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("试玩中 0/30秒", windows().get(0).getText().toString());
        assertEquals(PKG, shadowOf(page).getNextStartedActivity().getComponent().getPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        usage().addEvent("com.example.other", start + 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(page.isFinishing());
        usage().addEvent(PKG, start + 2, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(windows().isEmpty());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
