/*
 * Reports any other failure caught in send as status -1 with the exception's message, which
 * getMessage may return as null.
 */
package cn.zenbedex.captchalib.http;

final class ExceptionTask implements Runnable {
    final Exception exception;
    final SslHttpClient.Callback callback;

    ExceptionTask(SslHttpClient.Callback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        callback.onError(-1, exception.getMessage());
    }
}
