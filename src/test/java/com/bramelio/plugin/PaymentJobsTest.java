/*
 * Drives the notify activity under Robolectric, from its intent to the merchant outcome. Each
 * test's listener appends one string per outcome to merchant, and the assertions compare that list
 * as a whole. payWithAnswer runs a local HttpServer on a free port as the gateway, points the
 * gateway system property at it and waits for the next outcome. idleUntil pumps the main looper so
 * that Handler posts from worker threads run.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.inner_plugin.miniprogram.model.MiniProgramPayModel;
import com.bramelio.plugin.inner_plugin.wechatwp.activity.WeChatNotifyActivity;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Each job from its start; the listener registered once per test is the merchant app. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * A weixin link; passed as tn, it makes the activity open it at once with ACTION_VIEW instead
     * of showing a page.
     */
    private static final String WX = "weixin://wxpay/bizpayurl?pr=abc";
    /**
     * Copy-on-write, so appends from callbacks and reads from idleUntil conditions need no lock.
     */
    private final List<String> merchant = new CopyOnWriteArrayList<String>();
    /**
     * Body of the last request the local gateway received, set on the server's thread.
     */
    private String form;

    @Before
    public void registerMerchant() {
        // register replaces the singleton's listener, so this test's outcomes go to this test's
        // list.
        MerchantRouteManager.getInstance().register(new MerchantRouteManager.MerchantListener() {
            public void onSuccess() { merchant.add("success"); }
            public void onFail(String errorCode, String errorMsg) { merchant.add("fail " + errorCode + " " + errorMsg); }
            public void onCancel() { merchant.add("cancel"); }
            public void onUnknown(String msg) { merchant.add("unknown " + msg); }
            public void onThrowable(Throwable throwable) { merchant.add("throwable " + throwable.getClass().getSimpleName()); }
        });
    }

    private ActivityController<WeChatNotifyActivity> start(String tn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeChatNotifyActivity.class)
                .putExtra("appId", "app1").putExtra("mhtOrderNo", "order1").putExtra("respOutputType", "0").putExtra("tn", tn);
        // setup() runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(WeChatNotifyActivity.class, intent).setup();
    }

    private static void idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each idle and then sleeps 10 ms. A condition that never
        // holds, as in the PE002 test, makes it idle for the full time.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static WebView webView(WeChatNotifyActivity activity) {
        // In page mode the WebView is the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Goes to WeChat and back, with the gateway answering {@code answer}; returns the activity. */
    private WeChatNotifyActivity payWithAnswer(String answer) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the default.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        // With no answer, port 1 on localhost is used, where nothing is expected to listen. The
        // connection then fails with IOException and the model reports PE002.
        System.setProperty("gateway", answer == null ? "http://127.0.0.1:1/" : "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
        try {
            // Leaving for the app and coming back triggers the SK003 query.
            ActivityController<WeChatNotifyActivity> controller = start(WX).pause().stop().restart().start().resume();
            // Waiting for the count to grow past this value, rather than for a fixed size, lets
            // one test call payWithAnswer several times.
            int results = merchant.size();
            idleUntil(5000, () -> merchant.size() > results);
            return controller.get();
        } finally {
            // stop(0) closes at once; by now the outcome has arrived or the 5 s wait has run out.
            gateway.stop(0);
        }
    }

    @Test
    public void weixinLinkOpensWeChatAndPollerClosesLoadingOnceWeChatIsInFront() throws Exception {
        ActivityManager.RunningTaskInfo weChat = new ActivityManager.RunningTaskInfo();
        weChat.topActivity = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // getRunningTasks now reports a task whose top activity is in that package, as if the app
        // were in front.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Arrays.asList(weChat));
        WeChatNotifyActivity activity = start(WX).get();
        Intent wx = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wx.getAction());
        assertEquals(WX, wx.getDataString());
        // Waits up to 5 s for the loading dialog to close; opening the app alone reports nothing
        // to the merchant.
        idleUntil(5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(merchant.isEmpty());
    }

    @Test
    public void weChatMissingFailsWithPE007() {
        // Makes startActivity throw ActivityNotFoundException when no activity resolves the
        // intent, so the weixin link fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WeChatNotifyActivity activity = start(WX).pause().stop().get();
        // The exception reaches the merchant first, then a PE007 failure, and the activity
        // finishes.
        assertEquals(Arrays.asList("throwable ActivityNotFoundException", "fail PE007 微信 未安装"), merchant);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPageLoadsFullScreenWithRefererOnEveryHopAndWeixinHopOpensWeChat() {
        WeChatNotifyActivity activity = start("https://pay.example/h5").get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ShadowWebView page = shadowOf(webView(activity));
        assertEquals("https://pay.example/h5", page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView(activity), "https://pay.example/next"));
        assertEquals("https://pay.example/next", page.getLastLoadedUrl());
        assertEquals("https://pay.example", page.getLastAdditionalHttpHeaders().get("Referer"));
        page.getWebViewClient().shouldOverrideUrlLoading(webView(activity), WX);
        assertEquals(WX, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A WebView whose page load has reached {@code progress}. */
    @Implements(WebView.class)
    public static class ProgressWebView extends ShadowWebView {
        /**
         * The value getProgress returns: 0 unless a test sets it, and 100 means fully loaded.
         */
        int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }

    @Test
    @Config(shadows = ProgressWebView.class)
    public void onlyAPageNotLoadedIn10SecondsFailsWithPE002() throws Exception {
        // Three activities: the first reports progress 100, the second finishes a redirected page,
        // and the third only starts loading; only the third reports PE002.
        WeChatNotifyActivity loaded = start("https://pay.example/h5").get();
        ((ProgressWebView) Shadow.extract(webView(loaded))).progress = 100;
        shadowOf(webView(loaded)).getWebViewClient().onPageStarted(webView(loaded), "https://pay.example/h5", null);
        WeChatNotifyActivity redirected = start("https://pay.example/h5").get();
        WebViewClient client = shadowOf(webView(redirected)).getWebViewClient();
        client.onPageStarted(webView(redirected), "https://pay.example/h5", null);
        client.onPageStarted(webView(redirected), "https://pay.example/next", null);
        client.onPageFinished(webView(redirected), "https://pay.example/next");
        WeChatNotifyActivity activity = start("https://pay.example/h5").get();
        shadowOf(webView(activity)).getWebViewClient().onPageStarted(webView(activity), "https://pay.example/h5", null);
        // Idles the full 11 s, past the 10 s page timeout, because the condition is never true.
        idleUntil(11000, () -> false);
        assertEquals(Arrays.asList("fail PE002 交易超时"), merchant);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromWeChatQueriesTheGatewayAndPaidIsSuccess() throws Exception {
        WeChatNotifyActivity activity = payWithAnswer("{\"tradeStatus\":\"A001\"}");
        // The form carries funcode, appId and mhtOrderNo in that order, with values taken from the
        // intent.
        assertEquals("funcode=SK003&appId=app1&mhtOrderNo=order1", form);
        assertEquals(Arrays.asList("success"), merchant);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queryAnswersGiveCancelUnknownErrorAndTimeOut() throws Exception {
        // Status A004 gives cancel, and A002 gives unknown. An errorCode gives a failure with its
        // respMsg. No server gives PE002 with a query-timeout message that differs from the enum's
        // own.
        payWithAnswer("{\"tradeStatus\":\"A004\"}");
        payWithAnswer("{\"tradeStatus\":\"A002\"}");
        payWithAnswer("{\"errorCode\":\"E01\",\"respMsg\":\"bad order\"}");
        payWithAnswer(null);
        assertEquals(Arrays.asList("cancel", "unknown 查询失败", "fail E01 bad order", "fail PE002 微信交易查询超时"), merchant);
    }

    @Test
    public void keysAreHeldResumeAfterStopWithoutWeChatAsksNothingAndDestroyFreesWebView() {
        ActivityController<WeChatNotifyActivity> controller = start("https://pay.example/h5");
        WeChatNotifyActivity activity = controller.get();
        // A back press does not finish the activity, and a HOME key down is consumed.
        activity.onBackPressed();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(activity.isFinishing());
        WebView page = webView(activity);
        // Coming back without having opened the app leaves the loading dialog hidden.
        controller.pause().stop().restart().start().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void vouchersAndFormAndTaskCallBack() {
        WeChatNotifyActivity presenter = start("https://pay.example/h5").get();
        MiniProgramPayModel model = new MiniProgramPayModel(presenter, null);
        // TreeMap sorts the keys, so the string compare does not depend on HashMap order.
        assertEquals("{miniOriginalId=gh_1, prepayId=p1, sign=s1, wxAppId=wx1}", new java.util.TreeMap<String, String>(
                model.parsePayVoucher("{\"wxAppId\":\"wx1\",\"prepayId\":\"p1\",\"sign\":\"s1\",\"miniOriginalId\":\"gh_1\"}")).toString());
        // The second format maps appId to wxAppId and miniUser to miniOriginalId, and keeps
        // miniPath.
        assertEquals("{miniOriginalId=gh_1, miniPath=pages/pay, wxAppId=wx1}", new java.util.TreeMap<String, String>(
                model.parseCumsPayVoucher("{\"appId\":\"wx1\",\"miniUser\":\"gh_1\",\"miniPath\":\"pages/pay\"}")).toString());
        // A voucher with missing fields gives null.
        assertNull(model.parsePayVoucher("{\"wxAppId\":\"wx1\"}"));
        assertNull(model.parseCumsPayVoucher("{\"appId\":\"wx1\"}"));
        HashMap<String, String> params = new HashMap<String, String>();
        assertEquals("", model.buildReqForm(params));
        params.put("a", "1");
        params.put("b", "2");
        // Pairs are joined with & in the map's iteration order; an empty map gives an empty
        // string.
        assertEquals("a=1&b=2", model.buildReqForm(params));
        TaskMessage paid = new TaskMessage();
        paid.funcode = TaskMessage.FUNCODE.QUERY_SK001_RESULT;
        paid.mask.put("tradeStatus", "A001");
        model.taskCallBack(paid);
        new MiniProgramPayModel(null, null).taskCallBack(paid);
        // The list holds one success for the two taskCallBack calls. Its two throwables come
        // earlier, from calls made before them.
        assertEquals(Arrays.asList("throwable JSONException", "throwable JSONException", "success"), merchant);
    }
}
