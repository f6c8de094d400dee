/*
 * Runnable that shows an error state on a TDUnbindCaptcha's view: it stops the loading indicator,
 * then picks the label, icon and sometimes the text color by error code.
 */
package cn.zenbedex.captchalib;

import cn.zenbedex.captchalib.common.ErrorCodes;

class CaptchaErrorTask implements Runnable {
    CaptchaErrorTask(TDUnbindCaptcha captcha, int errorCode) {
        this.captcha = captcha;
        this.errorCode = errorCode;
    }

    final TDUnbindCaptcha captcha;

    final int errorCode;

    @Override
    public void run() {
        captcha.captchaView.stopLoading();
        // Too-many-tries and connection errors both show the remove icon with their own text. The
        // closed code restores the click prompt, the app icon and the source text color. Any other
        // code only stops loading.
        if (errorCode == ErrorCodes.tooManyTriesErrorCode) {
            captcha.captchaView.setLabel(R.string.td_try2much);
            captcha.captchaView.setIcon(R.drawable.remove);
        } else if (errorCode == ErrorCodes.connectErrorCode) {
            captcha.captchaView.setLabel(R.string.td_network_error);
            captcha.captchaView.setIcon(R.drawable.remove);
        } else if (errorCode == ErrorCodes.closedErrorCode) {
            captcha.captchaView.setLabelColor(
                    captcha.context.getApplicationContext().getResources().getColor(R.color.td_src_text));
            captcha.captchaView.setLabel(R.string.td_click);
            captcha.captchaView.setIcon(R.drawable.icon);
        }
    }
}
