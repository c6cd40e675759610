/*
 * Plug-in error codes; each constant carries the Chinese message that getErrorMsg returns.
 */
package com.bramelio.plugin.conf.flags;

/**
 * 插件错误码，name() 是交给商户的错误码
 */
public enum BRAMELIO_ERROR_CODE {
    PE002("交易超时"),
    PE007("微信支付失败");

    private final String errorMsg;

    BRAMELIO_ERROR_CODE(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
