/*
 * Turns the server's JSON pay voucher into a flat map keyed wxAppId and miniOriginalId, plus
 * either prepayId and sign or miniPath. It also joins such a map into a key=value form string and
 * hands finished task results to the presenter given at construction. Parse failures are reported
 * to the merchant route and yield null, so callers must check for null.
 */
package com.bramelio.plugin.inner_plugin.miniprogram.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.model.BaseModel;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:微信小程序支付数据处理类
 */
public class MiniProgramPayModel extends BaseModel {


    /**
     * 构造函数
     *
     * @param visitor 持有实例的处理器
     * @param loading 加载条接口
     */
    public MiniProgramPayModel(Presenter visitor, BramelioLoading loading) {
        super(visitor, loading);
    }


    /**
     * All four keys are required. If one is missing or the text is not JSON, getString throws and
     * null is returned rather than a partial map.
     */
    public HashMap<String, String> parsePayVoucher(String data) {
        JSONObject jso = null;
        HashMap<String, String> reqData = null;
        try {
            jso = new JSONObject(data);
            reqData = new HashMap<String, String>(jso.length());
            reqData.put("wxAppId", jso.getString("wxAppId"));
            reqData.put("prepayId", jso.getString("prepayId"));
            reqData.put("sign", jso.getString("sign"));
            reqData.put("miniOriginalId", jso.getString("miniOriginalId"));
            return reqData;

        } catch (JSONException e) {
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            return null;
        }

    }


    public HashMap<String, String> parseCumsPayVoucher(String data) {
        JSONObject jso = null;
        HashMap<String, String> reqData = null;
        try {
            jso = new JSONObject(data);
            reqData = new HashMap<String, String>(jso.length());
            // The source fields appId and miniUser are stored under wxAppId and miniOriginalId,
            // the keys parsePayVoucher uses, so callers read either result alike.
            reqData.put("wxAppId", jso.getString("appId"));
            reqData.put("miniOriginalId", jso.getString("miniUser"));
            reqData.put("miniPath", jso.getString("miniPath"));
            return reqData;

        } catch (JSONException e) {
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            return null;
        }

    }


    /**
     * 拼接请求表单
     *
     * @param reqParams 请求参数
     * @return 表单
     */
    public String buildReqForm(HashMap<String, String> reqParams) {
        StringBuilder stringBuilder = new StringBuilder();
        // Pairs come out in HashMap order, not insertion order, and values are not URL-encoded;
        // for {a=1, b=2} the builder holds "a=1&b=2&" and the last ampersand is cut below.
        for (Map.Entry<String, String> entry : reqParams.entrySet()) {
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // An empty map leaves the builder empty, and the substring below would then end at -1 and
        // throw.
        if (stringBuilder.length() == 0) {
            return "";
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }


    /**
     * 任务回调，转交给处理器
     *
     * @param message 任务执行结果消息
     */
    public void taskCallBack(TaskMessage message) {
        // With no presenter the result is dropped.
        if (visitor != null) {
            visitor.modelCallBack(message);
        }
    }
}
