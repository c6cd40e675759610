/*
 * Queries the payment gateway for an order's state and returns the outcome as a TaskMessage.
 * toSK003 posts the form on a new thread, since Android forbids network calls on the main thread.
 * It then posts taskCallBack to the main looper, so the presenter gets the result on the UI
 * thread. post reads the gateway system property on every call, so the address can change between
 * queries.
 */
package com.bramelio.plugin.inner_plugin.wechatwp.model;

import android.os.Handler;
import android.os.Looper;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.model.BaseModel;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付结果查询：向网关发 SK003 查询，结果在主线程交回处理器
 */
public class WechatNotifyModel extends BaseModel {

    /** The gateway's address is the system property "gateway"; this placeholder stands until it is set. */
    private static final String GATEWAY = "https://gateway.example/query";
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    public WechatNotifyModel(Presenter visitor, BramelioLoading loading) {
        super(visitor, loading);
    }

    /**
     * An answer with errorCode is an error, any other JSON answer gives mask its fields, an
     * unreadable one leaves mask empty (status unknown), and no answer is PE002.
     */
    public void toSK003(String appId, String mhtOrderNo) {
        final String form = "funcode=SK003&appId=" + appId + "&mhtOrderNo=" + mhtOrderNo;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TaskMessage message = new TaskMessage();
                message.funcode = TaskMessage.FUNCODE.QUERY_SK001_RESULT;
                try {
                    // An empty body becomes "" and fails to parse, so it takes the JSONException
                    // branch like any answer that is not JSON.
                    JSONObject answer = new JSONObject(post(form));
                    if (answer.has("errorCode")) {
                        message.errorCode = answer.getString("errorCode");
                        message.respMsg = answer.optString("respMsg");
                    } else {
                        Iterator<String> keys = answer.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Values keep their JSON types, such as String, Integer or
                            // JSONObject.NULL, rather than being turned into strings.
                            message.mask.put(key, answer.get(key));
                        }
                    }
                } catch (IOException e) {
                    // HttpURLConnection also throws IOException for an HTTP error status and for a
                    // refused connection, so those count as PE002 too.
                    message.errorCode = BRAMELIO_ERROR_CODE.PE002.name();
                    message.respMsg = e.toString();
                } catch (JSONException e) {
                    // Only logged: errorCode stays null and mask stays empty, so a handler keyed
                    // on errorCode sees no error and no fields.
                    LogUtils.i("unreadable answer: " + e);
                }
                // This is reached after either catch as well, so each caught outcome still reaches
                // taskCallBack.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        taskCallBack(message);
                    }
                });
            }
        }).start();
    }

    private String post(String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("gateway", GATEWAY)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // setDoOutput makes the request a POST that carries the form as its body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
            conn.disconnect();
        }
    }
}
