/*
 * Accepts a TLS hostname only when it equals one of two host values from Config and the session's
 * peer host equals that same value, and then also requires the platform's default hostname
 * verifier to accept it. A null, empty or any other hostname is rejected.
 */
package cn.zenbedex.captchalib.http;

import android.text.TextUtils;

import cn.zenbedex.captchalib.config.Config;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class CaptchaHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (!TextUtils.isEmpty(hostname)) {
            if (Config.getThirdToken().equals(hostname)) {
                String host = session.getPeerHost();
                return Config.getThirdToken().equals(host) && verifyCertificateHost(hostname, session);
            } else if (Config.getFifthToken().equals(hostname)) {
                String host = session.getPeerHost();
                return Config.getFifthToken().equals(host) && verifyCertificateHost(hostname, session);
            }
        }
        return false;
    }

    /**
     * Delegating keeps the normal certificate-name check in force after the host match above has
     * passed.
     */
    private static boolean verifyCertificateHost(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
