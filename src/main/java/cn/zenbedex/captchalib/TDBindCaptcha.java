/*
 * Runs one captcha check per call to verify. It checks the network, takes the device fingerprint
 * from FMAgent, and posts a form with a random nonce to the server's /captcha path while a loading
 * dialog spins. On the answer it opens CaptchaDialog at the returned url, with the session id.
 * Each call gets its own Request, whose answered flag lets only the first success or failure reach
 * the callback. post sends every request asynchronously and turns bad JSON or HTTP errors into
 * Request.onError.
 */
package cn.zenbedex.captchalib;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.zenbedex.android.shell.FMAgent;
import cn.zenbedex.captchalib.common.ErrorCodes;
import cn.zenbedex.captchalib.common.RequestPayload;
import cn.zenbedex.captchalib.config.Config;
import cn.zenbedex.captchalib.crypto.CaptchaLog;
import cn.zenbedex.captchalib.crypto.SignatureBuilder;
import cn.zenbedex.captchalib.http.SslHttpClient;
import cn.zenbedex.captchalib.view.CaptchaDialog;
import cn.zenbedex.captchalib.view.LoadingDialog;

/**
 * 弹框验证码：请求验证会话，弹出验证页面，把页面结果交给回调；每次请求只回调一次
 */
public class TDBindCaptcha {
    final Activity activity;
    private final CaptchaConfig config;
    private final FMCaptchaCallBack callBack;

    /**
     * Applies the config to static settings: a positive timeOut and openLog change Config and
     * CaptchaLog, not just this instance.
     */
    TDBindCaptcha(Activity activity, CaptchaConfig config, FMCaptchaCallBack callBack) {
        this.activity = activity;
        this.config = config;
        this.callBack = callBack;
        if (config.timeOut > 0) {
            Config.setTimeoutMillis(config.timeOut);
        }
        if (config.openLog) {
            CaptchaLog.enableAll();
        }
    }

    public static TDBindCaptcha init(Activity activity, CaptchaConfig config, FMCaptchaCallBack callBack) {
        return new TDBindCaptcha(activity, config, callBack);
    }

    /**
     * 请求验证会话，成功后弹出验证页面
     */
    public void verify() {
        // Without a network the callback fails at once, and no dialog is shown.
        if (!SignatureBuilder.isNetworkConnected(activity)) {
            callBack.onFailed(ErrorCodes.networkErrorCode, ErrorCodes.noNetworkMessage);
            return;
        }
        RequestPayload payload = new RequestPayload();
        try {
            // the device fingerprint's black box identifies the device to the captcha server
            payload.deviceToken = FMAgent.onEvent(activity);
        } catch (Exception e) {
            // Any exception from the fingerprint, including FMException when its core can't load,
            // ends the request with the fingerprint error before anything is sent.
            callBack.onFailed(ErrorCodes.fingerprintErrorCode, ErrorCodes.fingerprintNotMountedMessage);
            return;
        }
        payload.appName = config.appName;
        // Eight random bytes from SecureRandom make the nonce, which is sent both inside the
        // payload and as its own form field.
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        payload.nonce = SignatureBuilder.toHexUpper(nonce);
        payload.params = new JSONObject();
        Map<String, String> form = new HashMap<String, String>();
        form.put("partnerCode", config.partnerCode);
        form.put("appName", config.appName);
        form.put("nonce", payload.nonce);
        // The payload is serialized only after all of its fields are set above.
        form.put("payload", payload.buildQueryString());
        final Request request = new Request();
        // The spinner runs until the challenge dialog closes or the request ends; both onClose and
        // close stop it.
        request.loadingDialog = new LoadingDialog(activity);
        request.loadingDialog.show();
        request.loadingDialog.startSpin();
        post("/captcha", form, request, new Answer() {
            @Override
            public void read(JSONObject answer) throws JSONException {
                // A missing sid or url throws JSONException, which post turns into the verify-info
                // error.
                request.sessionId = answer.getString("sid");
                request.showChallenge(answer.getString("url"));
            }
        });
    }

    /**
     * 向服务端校验页面给出的 token
     */
    public void verifyWithToken(final String token) {
        // This request has no loading dialog. The server's verdict is passed on: code 0 succeeds
        // with the same token, and anything else fails with the server's message. A missing code
        // reads as -1 and so fails.
        Map<String, String> form = new HashMap<String, String>();
        form.put("partnerCode", config.partnerCode);
        form.put("token", token);
        final Request request = new Request();
        post("/verify", form, request, new Answer() {
            @Override
            public void read(JSONObject answer) {
                if (answer.optInt("code", -1) == 0) {
                    request.finish(token);
                } else {
                    request.onError(answer.optInt("code", -1), answer.optString("message"));
                }
            }
        });
    }

    /**
     * Reads a parsed reply; a JSONException it throws is reported by post as the verify-info
     * error.
     */
    private interface Answer {
        void read(JSONObject answer) throws JSONException;
    }

    private void post(String path, Map<String, String> form, final Request request, final Answer answer) {
        // path is appended to the base address as it stands.
        String server = Config.orSetting(Config.getFirstToken(), "captcha.server");
        SslHttpClient.postFormAsync(server + path, form, new SslHttpClient.Callback() {
            @Override
            public void onSuccess(String body) {
                try {
                    // A body that is not JSON fails the request with the verify-info error.
                    answer.read(new JSONObject(body));
                } catch (JSONException e) {
                    request.onError(ErrorCodes.verifyInfoErrorCode, ErrorCodes.verifyInfoTimeoutMessage);
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                // a request that did not get through (-1) is a network error; a refusal keeps its status
                request.onError(statusCode == -1 ? ErrorCodes.connectErrorCode : statusCode, error);
            }
        });
    }

    /**
     * One request: its dialogs, and the single answer it gives the caller.
     */
    private class Request implements CaptchaDialog.CaptchaCallback {
        private LoadingDialog loadingDialog;
        private CaptchaDialog captchaDialog;
        /**
         * Session id from /captcha, handed to the dialog page through getToken.
         */
        private String sessionId;
        /**
         * Set by close. After it, finish and onError return at once and showChallenge opens
         * nothing, so the caller hears at most one answer.
         */
        private boolean answered;

        private void showChallenge(String url) {
            // A request already answered, or an activity that is closing, gets no dialog.
            if (answered || activity.isFinishing()) {
                return;
            }
            // The dialog is given the current screen orientation.
            captchaDialog = new CaptchaDialog(activity, url, activity.getResources().getConfiguration().orientation);
            captchaDialog.setListener(this);
            captchaDialog.setCanceledOnTouchOutside(config.tapToClose);
            captchaDialog.show();
        }

        private void closeLoading() {
            if (loadingDialog != null) {
                loadingDialog.releaseSpinner();
                loadingDialog.dismiss();
            }
        }

        /**
         * answered is set before any dialog is dismissed, so a callback fired while closing finds
         * the request already answered.
         */
        private void close() {
            answered = true;
            closeLoading();
            if (captchaDialog != null) {
                captchaDialog.dismiss();
            }
        }

        private void finish(String token) {
            if (answered) {
                return;
            }
            close();
            callBack.onSuccess(token);
        }

        @Override
        public String getToken() {
            return sessionId;
        }

        @Override
        public void onResult(String blackJson) {
            try {
                // The page's result JSON must hold a token, which goes straight to onSuccess;
                // without one the request fails with the verify-info error.
                finish(new JSONObject(blackJson).getString("token"));
            } catch (JSONException e) {
                onError(ErrorCodes.verifyInfoErrorCode, ErrorCodes.verifyInfoTimeoutMessage);
            }
        }

        @Override
        public void onError(int errCode, String errMsg) {
            if (answered) {
                return;
            }
            close();
            callBack.onFailed(errCode, errMsg);
        }

        @Override
        public void onTimestamp(long time) {
            CaptchaLog.info("page loaded in " + time + " ms");
        }

        @Override
        public void onClose() {
            // Closing the dialog only stops the spinner and calls onReady. It does not mark the
            // request answered, so a later result can still arrive.
            closeLoading();
            callBack.onReady();
        }
    }
}
