/*
 * Reports a non-200 HTTP status from send to the callback, passing the status code and a fixed
 * decoded message string.
 */
package cn.zenbedex.captchalib.http;

final class ErrorCodeTask implements Runnable {
    final SslHttpClient.Callback callback;
    final int code;

    ErrorCodeTask(SslHttpClient.Callback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.onError(this.code, SslHttpClient.decryptBase64String(""));
    }
}
