/*
 * Runs one payment end to end and prints each step. It registers a printing merchant listener and
 * starts the notify activity from system properties. When no app was started, it follows the page
 * to a weixin link. It then returns from the app through the lifecycle and waits on the main
 * looper for the merchant's answer. Last, it parses an optional voucher.
 */
package com.bramelio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bramelio.plugin.inner_plugin.miniprogram.model.MiniProgramPayModel;
import com.bramelio.plugin.inner_plugin.wechatwp.activity.WeChatNotifyActivity;
import com.bramelio.plugin.manager.route.MerchantRouteManager;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Example, not a test: plays the merchant app and the device under Robolectric. `mvn test` leaves it
 * out; the README gives the command that runs it with -Dgateway, -Dtn, -DappId, -DmhtOrderNo and
 * -Dvoucher.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    /**
     * Set by every listener callback except onThrowable, and ends the wait loop.
     */
    private volatile boolean answered;

    @Test
    public void pay() throws Exception {
        MerchantRouteManager.getInstance().register(new MerchantRouteManager.MerchantListener() {
            public void onSuccess() { result("success"); }
            public void onFail(String errorCode, String errorMsg) { result("fail " + errorCode + " " + errorMsg); }
            public void onCancel() { result("cancel"); }
            public void onUnknown(String msg) { result("unknown " + msg); }
            public void onThrowable(Throwable throwable) { System.out.println("merchant got throwable " + throwable); }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeChatNotifyActivity.class)
                .putExtra("appId", System.getProperty("appId")).putExtra("mhtOrderNo", System.getProperty("mhtOrderNo"))
                .putExtra("tn", System.getProperty("tn"));
        ActivityController<WeChatNotifyActivity> controller = Robolectric.buildActivity(WeChatNotifyActivity.class, intent).setup();
        WeChatNotifyActivity activity = controller.get();
        Intent weChat = shadowOf(activity).getNextStartedActivity();
        // If nothing was started, the activity showed a page instead. Its WebView is the first
        // child of the content view, and a weixin navigation is fed to its client so the app
        // intent gets started.
        if (weChat == null) {
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            ShadowWebView page = shadowOf(webView);
            System.out.println("WebView loaded " + page.getLastLoadedUrl() + " with headers " + page.getLastAdditionalHttpHeaders());
            System.out.println("the page navigates to weixin://wap/pay?prepayid=example");
            page.getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=example");
            weChat = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("started " + weChat.getAction() + " " + weChat.getDataString() + "; back from WeChat");
        // Pausing and then resuming again mimics leaving for the app and coming back, which starts
        // the gateway query.
        controller.pause().stop().restart().start().resume();
        // Up to 600 rounds with a 20 ms sleep each, about 12 s plus idle time; after that the
        // example goes on with or without an answer.
        for (int i = 0; i < 600 && !answered; i++) {
            // Runs queued main-looper tasks, including the Handler post that delivers the gateway
            // result.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String voucher = System.getProperty("voucher");
        if (voucher != null) {
            // Passes a null loading; any parsed map that comes back null is skipped below.
            MiniProgramPayModel model = new MiniProgramPayModel(activity, null);
            HashMap<String, String> pay = model.parsePayVoucher(voucher);
            HashMap<String, String> cums = model.parseCumsPayVoucher(voucher);
            System.out.println("parsePayVoucher: " + pay + "\nparseCumsPayVoucher: " + cums);
            for (HashMap<String, String> map : Arrays.asList(pay, cums)) {
                if (map != null) {
                    System.out.println("buildReqForm: " + model.buildReqForm(map));
                }
            }
        }
    }

    private void result(String result) {
        System.out.println("merchant got " + result);
        answered = true;
    }
}
