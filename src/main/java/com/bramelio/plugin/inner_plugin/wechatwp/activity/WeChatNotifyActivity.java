/*
 * Opens the pay link from the intent extras. A weixin link is handed to WeChat through an
 * ACTION_VIEW intent, and anything else loads in a WebView with a Referer header, each redirect
 * routed the same way. While WeChat launches, a thread polls until its package is in the
 * foreground, then has mHandler dismiss the loading bar. On every second resume a trade query goes
 * to WechatNotifyModel, and QueryResultTaskHandler reports the result to the merchant route and
 * finishes the presenters. stopFlag, set in onStop, ends polling and, unless openWxed is set,
 * further queries.
 */
package com.bramelio.plugin.inner_plugin.wechatwp.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.plugin.core.task.handle.impl.TaskHandler;
import com.bramelio.plugin.inner_plugin.wechatwp.model.WechatNotifyModel;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.BackgroundUtil;
import com.bramelio.plugin.utils.ProcessUtils;
import com.bramelio.plugin.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @desc 微信回调后收单查询处理
 */
public class WeChatNotifyActivity extends BasePresenter {

    private String appId = null;
    private String mhtOrderNo = null;
    /**
     * Counts the resumes that pass the guard in onResume; only even counts start a query.
     */
    private int resumeCount = 0;
    /**
     * Shared by the UI thread and the poll thread; cleared in onPreCreate and set in onStop.
     */
    private AtomicBoolean stopFlag = new AtomicBoolean(false);
    /**
     * Set once WeChat has been started, it lets onResume query even after onStop set stopFlag; it
     * is cleared after each query and each final result.
     */
    private boolean openWxed = false;
    /**
     * Written by the poll thread as its loop condition; nothing here resets it to false, so once
     * true a new poll loop exits at once.
     */
    private boolean isWxForground = false;
    private String tn = null;
    private String respOutputType = null;
    private WebView webView = null;
    private String referer = null;
    private int loadCount = 0;
    private String currentLoadUrl = null;
    private Map<String, String> extraHeaders = null;
    private Map<String, String> navigationHeaders = null;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Milliseconds from page start to the first load-progress check.
     */
    private static final int TIMEOUT = 10000;
    private Bundle bundle = null;
    private WechatNotifyModel model = null;
    private Thread wxTask = null;

    /**
     * Messages 0 and 2 only dismiss the loading bar on behalf of the poll thread, which cannot
     * touch the UI; message 1 also reports PE007 to the merchant.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                closeLoading();
            }
            if (msg.what == 1) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), BRAMELIO_ERROR_CODE.PE007.getErrorMsg());
            }

            if (msg.what == 2) {
                closeLoading();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this precedes
        // super.onCreate and init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        init();
    }


    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        // tn, appId and mhtOrderNo read here are used later by bindView and by the trade query in
        // onResume.
        bundle = getIntent().getExtras();
        stopFlag.set(false);
        openWxed = false;
        // 获取appId
        appId = bundle.getString("appId");
        // 获取订单号
        mhtOrderNo = bundle.getString("mhtOrderNo");
        // 获取输出类型
        respOutputType = bundle.getString("respOutputType");
        // 获取token
        tn = bundle.getString("tn");
        // Starts at the token and is replaced by each URL the WebView is asked to navigate to.
        currentLoadUrl = tn;

        referer = "https://pay.example";

        // With referer fixed above, this branch always runs, so extraHeaders and
        // navigationHeaders are never null afterwards. navigationHeaders is a separate map used
        // for follow-up navigations.
        if (!StringUtils.isBlank(referer) || !"null".equals(referer)) {
            extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", referer);
            navigationHeaders = new HashMap<String, String>(extraHeaders);
        }


        // 设置全屏主题
        if (!isWxSchema(tn)) {
            setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }


    }

    protected void bindModel() {
        // The model is given this activity as its presenter.
        model = new WechatNotifyModel(this, null);
    }

    @Override
    public void initData() {

    }

    /**
     * 启动监听微信的任务
     */
    private void startListenWx() {
        // Above API 21 the running-task check is used, at 21 and below the running-process check;
        // both sleep 20 ms between checks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            wxTask = new Thread(new Runnable() {
                @Override
                public void run() {

                    // If WeChat takes about 400 ms to reach the foreground, roughly 20 checks run
                    // before message 0 dismisses the loading bar and the loop ends.
                    while (!isWxForground) {
                        if (WeChatNotifyActivity.this == null || stopFlag.get()) {
                            break;
                        }
                        try {
                            isWxForground = BackgroundUtil.getRunningTask(WeChatNotifyActivity.this, "com.tencent.mm");
                            if (isWxForground) {
                                mHandler.sendEmptyMessage(0);
                            } else {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    MerchantRouteManager.getInstance().callMerchantThrowable(e);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // A failing check stops polling for good; since stopFlag is now set,
                            // onResume also skips queries unless openWxed is true.
                            stopFlag.set(true);
                            mHandler.sendEmptyMessage(2);
                        }
                    }

                }
            });

            wxTask.start();
        } else {
            wxTask = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Same polling as above, with the null and stop checks folded into the loop
                    // condition.
                    while (!isWxForground && WeChatNotifyActivity.this != null && (!stopFlag.get())) {
                        isWxForground = BackgroundUtil.getRunningAppProcesses(WeChatNotifyActivity.this, "com.tencent.mm");
                        if (!isWxForground) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                MerchantRouteManager.getInstance().callMerchantThrowable(e);
                                break;
                            }
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });

            wxTask.start();
        }
    }

    private boolean isWxSchema(String tn) {
        Uri uri = Uri.parse(tn);
        if (!(StringUtils.isBlank(tn) || "weixin".equals(uri.getScheme()))) {
            return false;
        }
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public void bindView() {
        loading.setLoadingMsg("正在加载微信支付...");
        loading.show();

        // From Android P a WebView data directory cannot be shared between processes, so outside
        // the main process a suffix named after the process is set; this has to happen before the
        // first WebView in the process is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = ProcessUtils.getCurrentProcessName(this);
            String packageName = getApplicationContext().getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        webView = new WebView(this);

        // 设置webview布局
        FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lay);

        // 设置webview相关属性
        webView.getSettings().setJavaScriptEnabled(true);
        // A weixin link is never shown in the page, so the WebView stays hidden behind the loading
        // bar.
        if (isWxSchema(tn)) {
            webView.setVisibility(View.GONE);
        }
        setContentView(webView);
        // 非微信协议的地址则在网页中加载
        if (!jumpToWX(tn)) {
            loadUrl(webView, tn, extraHeaders);
            // 启动超时机制
            webView.setWebViewClient(new WebViewClient() {
                // Every navigation is intercepted. weixin links go to WeChat, and all others are
                // reloaded with navigationHeaders so the Referer is sent on each hop.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    WeChatNotifyActivity.this.currentLoadUrl = url;
                    if (!jumpToWX(url)) {
                        loadUrl(view, url, navigationHeaders);
                    }
                    // Returning true cancels the WebView's own load, since the URL was already
                    // loaded with headers or passed to WeChat.
                    return true;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    LogUtils.i("pageStarted = " + url);

                    // Values read on the UI thread are appended, and the timer reads the latest
                    // once the first has arrived.
                    final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>(1));

                    // A page started before the last one finished replaces its timer.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                    }
                    mTimer = new Timer();
                    mTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            // Progress is read on the UI thread through post, so the value may
                            // land after this run returns and the first tick can find the list
                            // empty.
                            webView.post(new Runnable() {

                                @Override
                                public void run() {
                                    progress.add(webView.getProgress());
                                }
                            });

                            if (progress.isEmpty()) {
                                return;
                            }
                            int loadProgress = progress.get(progress.size() - 1);
                            // 判断进度是否在10秒内走到100,加载小于100时计时超时
                            if (loadProgress < 100) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), BRAMELIO_ERROR_CODE.PE002.getErrorMsg());
                                        finishAllPresenter();
                                        MessageCache.getInstance().clearAll();
                                        openWxed = false;
                                    }
                                });
                                // Cancelling from inside the task stops the 1 ms ticks, so the
                                // failure is posted once.
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }
                            if (loadProgress == 100) {
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }

                        }
                    };
                    // The first check runs TIMEOUT ms after page start, then repeats every 1 ms
                    // until cancelled.
                    mTimer.schedule(mTimerTask, TIMEOUT, 1);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    LogUtils.i("pageFinished = " + url);
                    // 加载结束，则关掉计时器
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                    }
                }
            });
        }
    }

    /**
     * Each load here is counted in loadCount; a null header map falls back to the plain overload.
     */
    private void loadUrl(WebView webView, String url, Map<String, String> headers) {
        if (headers == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
        loadCount++;
    }

    /**
     * Unlike isWxSchema, a blank value returns false. For a weixin URI the poll thread starts
     * before WeChat is launched, and true is returned even if no app handles it, so a weixin link
     * is never loaded in the WebView.
     */
    private boolean jumpToWX(String tn) {
        Uri uri = Uri.parse(tn);
        if (!StringUtils.isBlank(tn) && "weixin".equals(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startListenWx();
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MerchantRouteManager.getInstance().callMerchantThrowable(e);
                openWxed = false;
                // The failure path runs only if the activity is not already finishing, reporting
                // PE007 before finishing all presenters and clearing MessageCache.
                if (!isFinishing()) {
                    closeLoadingAndDialog();
                    MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), "微信 未安装");
                    finishAllPresenter();
                    MessageCache.getInstance().clearAll();
                    openWxed = false;
                }
                return true;
            }
            // Lets the next onResume go on to query even though onStop will have set stopFlag
            // while WeChat was in front.
            openWxed = true;
            return true;
        }
        return false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void releaseViewResource() {

    }

    public void modelCallBack(TaskMessage message) {
        TaskHandler task = null;
        // Only QUERY_SK001_RESULT is handled; other funcodes are ignored.
        switch (message.funcode) {
            case QUERY_SK001_RESULT:
                LogUtils.i("message = " + message.toString());
                task = new QueryResultTaskHandler();
                task.handleTaskResult(message);
                break;
        }

    }

    /**
     * Each outcome dismisses the loading bar, reports once to the merchant route, finishes all
     * presenters, clears MessageCache and resets openWxed.
     */
    private class QueryResultTaskHandler extends BramelioTaskHandler {

        @Override
        public void handleNetTimeOutError(TaskMessage message) {
            LogUtils.i("查询超时");
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "微信交易查询超时");
            finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openWxed = false;
        }

        @Override
        public void handleError(TaskMessage message) {
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(message.errorCode, message.respMsg);
            finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openWxed = false;
        }

        @Override
        public void handleSuccess(TaskMessage message) {
            LogUtils.i("handleSuccess");
            // 获取支付结果代码
            String transRespCode = (String) message.mask.get("tradeStatus");
            // A001代表成功，A003，A004代表取消，其余为未知
            if ("A001".equals(transRespCode)) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantSuccess();
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            } else if ("A003".equals(transRespCode) || "A004".equals(transRespCode)) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantCancel();
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            } else {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantUnknown("查询失败");
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.i("onResume");
        // Trace: the first resume after creation makes the count 1 and no query runs. Leaving for
        // WeChat calls onStop, so on return stopFlag is true but openWxed is also true; the count
        // becomes 2 and the query runs. openWxed is then cleared, so later resumes return here.
        if (stopFlag.get() && !openWxed) {
            return;
        } else {
            resumeCount++;
            // 每第二次回到前台时查询交易结果
            if (resumeCount % 2 == 0) {
                LogUtils.i("开始查询");
                webView.stopLoading();
                loading.setLoadingMsg("正在查询交易结果...");
                loading.show();
                model.toSK003(appId, mhtOrderNo);
                openWxed = false;
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home is consumed; other keys go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回键返回时按钮点击事件 不做任何返回处理
     */
    public void onBackPressed() {
        LogUtils.i("onBackPressed");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.i("微信通知Activity结束");
        // This also ends the poll loop, and onResume returns early afterwards unless openWxed was
        // set.
        stopFlag.set(true);
        closeLoadingAndDialog();
    }

    private void closeLoadingAndDialog() {
        if (loading != null) {
            loading.dismiss();
            LogUtils.i("微信通知进度条结束");
        }
    }

    /**
     * Unlike closeLoadingAndDialog, dismissal is skipped once the activity is finishing; the
     * handler uses it for messages from the poll thread.
     */
    private void closeLoading() {
        if ((loading != null) && !isFinishing()) {
            loading.dismiss();
        }
    }

    /**
     * 释放WebView
     */
    @Override
    protected void onDestroy() {
        LogUtils.i("onDestroy");
        webView.destroy();
        // Cancelling stops pending timeout checks from failing the payment after the screen is
        // gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

}
