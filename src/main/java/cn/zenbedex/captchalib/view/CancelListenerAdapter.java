/*
 * Turns a cancel of the captcha dialog into an onError call with the closed error code, but only
 * when the dialog has a callback set.
 */
package cn.zenbedex.captchalib.view;

import android.content.DialogInterface;

import cn.zenbedex.captchalib.common.ErrorCodes;

/**
 * 对话框关闭监听
 */
class CancelListenerAdapter implements DialogInterface.OnCancelListener {
    final CaptchaDialog dialog;

    CancelListenerAdapter(CaptchaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onError(ErrorCodes.closedErrorCode, "");
        }
    }
}
