/*
 * Runnable that calls refresh on a TDUnbindCaptcha's view when run.
 */
package cn.zenbedex.captchalib;

class CaptchaRefreshTask implements Runnable {
    CaptchaRefreshTask(TDUnbindCaptcha captcha) {
        this.captcha = captcha;
    }

    final TDUnbindCaptcha captcha;

    @Override
    public void run() {
        captcha.captchaView.refresh();
    }
}
