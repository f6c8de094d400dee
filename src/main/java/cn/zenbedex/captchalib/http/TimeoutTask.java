package cn.zenbedex.captchalib.http;

import java.net.SocketTimeoutException;

final class TimeoutTask implements Runnable {
    final SocketTimeoutException exception;
    final SslHttpClient.Callback2 callback;

    TimeoutTask(SslHttpClient.Callback2 callback, SocketTimeoutException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        callback.onError(-1, exception.getMessage());
    }
}
