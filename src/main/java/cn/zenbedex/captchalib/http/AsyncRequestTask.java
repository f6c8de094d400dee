/*
 * Carries a prepared URL, encoded form body and callback so that postFormAsync can queue the
 * request on TaskRunner, where run performs the blocking send.
 */
package cn.zenbedex.captchalib.http;

import java.net.URL;

final class AsyncRequestTask implements Runnable {
    final byte[] body;
    final URL url;
    final SslHttpClient.Callback callback;

    AsyncRequestTask(URL url, byte[] body, SslHttpClient.Callback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        SslHttpClient.send(this.url, this.body, SslHttpClient.decryptBase64String(""), this.callback);
    }
}
