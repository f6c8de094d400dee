/*
 * Passes TDJsBridge calls for a token, a result or an error message to the dialog's
 * CaptchaCallback. onErrorMessage maps a page message to an error code by comparing it in turn
 * with four strings from Config. It reports the message only when one of them matches.
 */
package cn.zenbedex.captchalib.view;

import cn.zenbedex.captchalib.bridge.TDJsBridge;
import cn.zenbedex.captchalib.common.ErrorCodes;
import cn.zenbedex.captchalib.config.Config;

/**
 * JS 桥接回调实现
 */
class JsBridgeAdapter implements TDJsBridge.Callback {
    final CaptchaDialog dialog;

    JsBridgeAdapter(CaptchaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getToken(String flag) {
        // Answers with an empty string when no callback is set.
        return this.dialog.listener != null ? this.dialog.listener.getToken() : "";
    }

    @Override
    public void onResult(String result) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onResult(result);
        }

    }

    @Override
    public void onErrorMessage(String result) {
        // -1 marks an unrecognized message; if no branch matches it stays -1 and nothing is
        // reported.
        int code = -1;
        String message = "";
        if (Config.orSetting(CaptchaDialog.decryptBase64(""), "captcha.page.try2much").equals(result)) {
            message = "";
            code = ErrorCodes.tooManyTriesErrorCode;
        } else if (Config.orSetting(CaptchaDialog.decryptBase64(""), "captcha.page.network").equals(result)) {
            message = "";
            code = ErrorCodes.connectErrorCode;
        } else if (Config.orSetting(CaptchaDialog.decryptBase64(""), "captcha.page.failed").equals(result)) {
            message = "";
            code = ErrorCodes.verifyFailedErrorCode;
        } else if (Config.orSetting(CaptchaDialog.decryptHexKeyed("", 32), "captcha.page.close").equals(result)) {
            message = "";
            code = ErrorCodes.closedErrorCode;
        }

        if (this.dialog.listener != null && code != -1) {
            this.dialog.listener.onError(code, message);
        }

    }
}
