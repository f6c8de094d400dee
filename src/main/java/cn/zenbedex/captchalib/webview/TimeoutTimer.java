/*
 * Counts down for the time the client gives. When it runs out, it reports timeoutErrorCode to the
 * CaptchaWebView unless the client has since marked the page finished or reported an error.
 */
package cn.zenbedex.captchalib.webview;

import android.os.CountDownTimer;
import android.webkit.WebView;

import cn.zenbedex.captchalib.common.ErrorCodes;
import cn.zenbedex.captchalib.view.CaptchaWebView;

/**
 * Page load timeout timer for CaptchaWebViewClient.
 */
class TimeoutTimer extends CountDownTimer {

    final CaptchaWebViewClient owner;
    final WebView webView;

    TimeoutTimer(CaptchaWebViewClient client, long millisInFuture, long countDownInterval, WebView view) {
        super(millisInFuture, countDownInterval);
        this.owner = client;
        this.webView = view;
    }

    @Override
    public void onFinish() {
        // Reads the client's flags as they are at expiry, not at start.
        if (!owner.finished && !owner.errorReported) {
            ((CaptchaWebView) webView).reportError(ErrorCodes.timeoutErrorCode, CaptchaWebViewClient.decodeBase64Xor(""));
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
