/*
 * Reports a refused or failed connection from send to the callback as status -1 with the exception
 * message, so it reaches onError like other failures.
 */
package cn.zenbedex.captchalib.http;

import java.net.ConnectException;

final class ConnectFailTask implements Runnable {
    final ConnectException exception;
    final SslHttpClient.Callback callback;

    ConnectFailTask(SslHttpClient.Callback callback, ConnectException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        callback.onError(-1, exception.getMessage());
    }
}
