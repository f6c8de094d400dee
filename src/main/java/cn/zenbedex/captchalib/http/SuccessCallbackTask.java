/*
 * Delivers the response text gathered by send to onSuccess; the builder is turned into a String
 * only when run executes.
 */
package cn.zenbedex.captchalib.http;

final class SuccessCallbackTask implements Runnable {
    final SslHttpClient.Callback callback;
    final StringBuilder body;

    SuccessCallbackTask(SslHttpClient.Callback callback, StringBuilder body) {
        this.callback = callback;
        this.body = body;
    }

    @Override
    public void run() {
        callback.onSuccess(body.toString());
    }
}
