package cn.zenbedex.captchalib;

class CaptchaRefreshTask implements Runnable {
    CaptchaRefreshTask(TDUnbindCaptcha argCaptcha) {
        captcha=argCaptcha;
    }

    final TDUnbindCaptcha captcha;

    @Override
    public void run() {
        captcha.captchaView.refresh();
    }
}
