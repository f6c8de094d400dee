package cn.zenbedex.captchalib;

class CaptchaErrorTask implements Runnable {
    CaptchaErrorTask(TDUnbindCaptcha argCaptcha, int argErrorCode) {
        captcha=argCaptcha;
        errorCode=argErrorCode;
    }

    final TDUnbindCaptcha captcha;

    final int errorCode;

    @Override
    public void run() {
        captcha.captchaView.stopLoading();
        if (errorCode == 1011) {
            captcha.captchaView.setLabel(R.string
                    .td_try2much);
            captcha.captchaView.setIcon(R.drawable.
                    remove);
        } else if (errorCode == 10010) {
            captcha.captchaView.setLabel(R.string.
                    td_network_error);
            captcha.captchaView.setIcon(R.drawable.
                    remove);
        } else if (errorCode == 1006) {
            captcha.captchaView.setLabelColor(
                    captcha.context.getApplicationContext().
                            getApplicationContext().getResources().
                            getColor(R.color.td_src_text));
            captcha.captchaView.setLabel(R.string
                    .td_click);
            captcha.captchaView.setIcon(R.drawable.
                    icon);
        }
    }
}
