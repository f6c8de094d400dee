/*
 * Reports a connect or read timeout from send as status -1 with the exception message, so the
 * callback sees it through the same onError path as other failures.
 */
package cn.zenbedex.captchalib.http;

import java.net.SocketTimeoutException;

final class TimeoutTask implements Runnable {
    final SocketTimeoutException exception;
    final SslHttpClient.Callback callback;

    TimeoutTask(SslHttpClient.Callback callback, SocketTimeoutException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        callback.onError(-1, exception.getMessage());
    }
}
