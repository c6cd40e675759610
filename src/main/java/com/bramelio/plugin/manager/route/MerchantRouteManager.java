/*
 * Process-wide singleton that relays payment outcomes to a single merchant listener. Each register
 * call replaces the previous listener. Each callMerchant method calls the matching listener
 * method, or does nothing while no listener is registered.
 */
package com.bramelio.plugin.manager.route;

/**
 * 把支付结果交给商户注册的监听器；没有监听器时结果丢弃
 */
public class MerchantRouteManager {

    /**
     * 商户接收支付结果的监听器
     */
    public interface MerchantListener {
        void onSuccess();

        void onFail(String errorCode, String errorMsg);

        void onCancel();

        void onUnknown(String msg);

        void onThrowable(Throwable throwable);
    }

    private static final MerchantRouteManager instance = new MerchantRouteManager();

    /**
     * Volatile, so a listener registered on one thread is seen by calls made on another.
     */
    private volatile MerchantListener listener;

    public static MerchantRouteManager getInstance() {
        return instance;
    }

    public void register(MerchantListener listener) {
        // register(null) turns every later callMerchant call into a no-op.
        this.listener = listener;
    }

    public void callMerchantSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void callMerchantFail(String errorCode, String errorMsg) {
        if (listener != null) {
            listener.onFail(errorCode, errorMsg);
        }
    }

    public void callMerchantCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void callMerchantUnknown(String msg) {
        if (listener != null) {
            listener.onUnknown(msg);
        }
    }

    public void callMerchantThrowable(Throwable throwable) {
        if (listener != null) {
            listener.onThrowable(throwable);
        }
    }
}
