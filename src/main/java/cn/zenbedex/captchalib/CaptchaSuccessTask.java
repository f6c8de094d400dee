/*
 * Runnable that puts a TDUnbindCaptcha's view into its passed state: loading stops, and the pass
 * label, text color and check icon are shown.
 */
package cn.zenbedex.captchalib;

class CaptchaSuccessTask implements Runnable {
    CaptchaSuccessTask(TDUnbindCaptcha captcha) {
        this.captcha = captcha;
    }

    final TDUnbindCaptcha captcha;

    @Override
    public void run() {
        captcha.captchaView.stopLoading();
        captcha.captchaView.setLabel(R.string.td_pass);
        captcha.captchaView.setLabelColor(
                captcha.context.getApplicationContext().getResources().getColor(R.color.td_text));
        captcha.captchaView.setIcon(R.drawable.checkok);
        // Removing the listener and making the view unclickable means taps on a passed captcha do
        // nothing more.
        captcha.captchaView.setOnClickListener(null);
        captcha.captchaView.setClickable(false);
    }
}
