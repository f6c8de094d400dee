package cn.zenbedex.captchalib;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.zenbedex.captchalib.common.ErrorCodes;
import cn.zenbedex.captchalib.common.RequestPayload;
import cn.zenbedex.captchalib.config.Config;
import cn.zenbedex.captchalib.crypto.CaptchaLog;
import cn.zenbedex.captchalib.crypto.SignatureBuilder;
import cn.zenbedex.captchalib.http.SslHttpClient;
import cn.zenbedex.captchalib.view.CaptchaDialog;
import cn.zenbedex.captchalib.view.LoadingDialog;

/**
 * 弹框验证码：请求验证会话，弹出验证页面，把页面结果交给回调，每次请求只回调一次
 */
public class TDBindCaptcha implements CaptchaDialog.CaptchaCallback {
    final Activity activity;
    private final CaptchaConfig config;
    private final FMCaptchaCallBack callBack;
    private LoadingDialog loadingDialog;
    private CaptchaDialog captchaDialog;
    private String sessionId;
    private boolean answered;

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
        answered = false;
        RequestPayload payload = new RequestPayload();
        payload.deviceToken = config.partnerCode;
        payload.appName = config.appName;
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        payload.nonce = SignatureBuilder.toHexUpper(nonce);
        payload.params = new JSONObject();
        Map<String, String> form = new HashMap<String, String>();
        form.put("partnerCode", config.partnerCode);
        form.put("appName", config.appName);
        form.put("nonce", payload.nonce);
        form.put("payload", payload.buildQueryString());
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        loadingDialog.startSpin();
        post("/captcha", form, new SslHttpClient.Callback2() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject answer = new JSONObject(body);
                    sessionId = answer.getString("sid");
                    showChallenge(answer.getString("url"));
                } catch (JSONException e) {
                    onError(ErrorCodes.errorCode1003, ErrorCodes.verifyInfoTimeoutMessage);
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                TDBindCaptcha.this.onError(statusCode, error);
            }
        });
    }

    /**
     * 向服务端校验页面给出的 token
     */
    public void verifyWithToken(final String token) {
        answered = false;
        Map<String, String> form = new HashMap<String, String>();
        form.put("partnerCode", config.partnerCode);
        form.put("token", token);
        post("/verify", form, new SslHttpClient.Callback2() {
            @Override
            public void onSuccess(String body) {
                JSONObject answer;
                try {
                    answer = new JSONObject(body);
                } catch (JSONException e) {
                    onError(ErrorCodes.errorCode1003, ErrorCodes.verifyInfoTimeoutMessage);
                    return;
                }
                if (answer.optInt("code", -1) == 0) {
                    finish(token);
                } else {
                    onError(answer.optInt("code", -1), answer.optString("message"));
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                TDBindCaptcha.this.onError(statusCode, error);
            }
        });
    }

    private void post(String path, Map<String, String> form, SslHttpClient.Callback2 callback) {
        String server = Config.orSetting(Config.getFirstToken(), "captcha.server");
        SslHttpClient.postFormAsync(server + path, form, callback);
    }

    private void showChallenge(String url) {
        if (answered || activity.isFinishing()) {
            return;
        }
        captchaDialog = new CaptchaDialog(activity, url, activity.getResources().getConfiguration().orientation);
        captchaDialog.setListener(this);
        captchaDialog.setCanceledOnTouchOutside(config.tapToClose);
        captchaDialog.show();
    }

    private void dismiss() {
        if (loadingDialog != null) {
            loadingDialog.releaseSpinner();
            loadingDialog.dismiss();
        }
        if (captchaDialog != null) {
            captchaDialog.dismiss();
        }
    }

    private void finish(String token) {
        if (answered) {
            return;
        }
        answered = true;
        dismiss();
        callBack.onSuccess(token);
    }

    @Override
    public String getToken() {
        return sessionId;
    }

    @Override
    public void onResult(String blackJson) {
        try {
            finish(new JSONObject(blackJson).getString("token"));
        } catch (JSONException e) {
            onError(ErrorCodes.errorCode1003, ErrorCodes.verifyInfoTimeoutMessage);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (answered) {
            return;
        }
        answered = true;
        dismiss();
        callBack.onFailed(errCode, errMsg);
    }

    @Override
    public void onTimestamp(long time) {
        CaptchaLog.info("page loaded in " + time + " ms");
    }

    @Override
    public void onClose() {
        if (loadingDialog != null) {
            loadingDialog.releaseSpinner();
            loadingDialog.dismiss();
        }
        callBack.onReady();
    }
}
