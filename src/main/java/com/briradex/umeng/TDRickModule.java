/*
 * Exposes risk-control and captcha calls to React Native JavaScript. Every method answers through
 * one callback: the first argument is 1 on success or 0 on failure, and the second is the payload
 * or the error text. Each captcha method builds a fresh config from the two shared identity
 * fields, binds a captcha to the current activity and starts it, so its result arrives
 * asynchronously.
 */
package com.briradex.umeng;

import cn.zenbedex.android.shell.FMAgent;
import cn.zenbedex.captchalib.CaptchaConfig;
import cn.zenbedex.captchalib.FMCaptchaCallBack;
import cn.zenbedex.captchalib.TDBindCaptcha;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TDRickModule extends ReactContextBaseJavaModule {

    /**
     * Shared by both captcha configs; together with the partner code it identifies the caller.
     */
    private final String sAppName = "YOUR_APP_NAME";
    private final String sPartnerCode = "YOUR_PARTNER_CODE";// 合作方标识

    public TDRickModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name, "TDRickModule".
        return TDRickModule.class.getSimpleName();
    }


    /**
     * 获取风控能力黑盒
     */
    @ReactMethod
    public void getBlackBox(final Callback callback) {
        // An exception from the agent becomes a code-0 callback with its message instead of
        // reaching the bridge.
        try {
            String blackBox = FMAgent.onEvent(getCurrentActivity());
            callback.invoke(1, blackBox);
        } catch (Exception e) {
            callback.invoke(0, e.getMessage());
        }
    }


    /**
     * 获取验证码
     */
    @ReactMethod
    public void showCapcha(final Callback callback) {
        CaptchaConfig config = new CaptchaConfig.Builder()
                .appName(sAppName)
                .partnerCode(sPartnerCode)
                .tapToClose(false)
                .openLog(true)
                .timeOut(6000)
                .build();

        TDBindCaptcha tdBindCaptcha = TDBindCaptcha.init(getCurrentActivity(), config, new FMCaptchaCallBack() {

            @Override
            public void onReady() {

            }

            @Override
            public void onFailed(int errorCode, String errorInfo) {
                // Code and text are joined with no separator, so 1001 and "timeout" give
                // "1001timeout".
                callback.invoke(0, errorCode + errorInfo);
            }

            @Override
            public void onSuccess(String token) {
                callback.invoke(1, token);
            }
        });
        // Starts the captcha; the callback fires later from onFailed or onSuccess.
        tdBindCaptcha.verify();

    }

    /**
     * 校验验证码token
     */
    @ReactMethod
    public void verifyCapchaToken(String token, final Callback callback) {
        CaptchaConfig config = new CaptchaConfig.Builder()
                .appName(sAppName)
                .partnerCode(sPartnerCode)
                .tapToClose(true)
                .build();

        TDBindCaptcha tdBindCaptcha = TDBindCaptcha.init(getCurrentActivity(), config, new FMCaptchaCallBack() {

            @Override
            public void onReady() {

            }

            @Override
            public void onFailed(int errorCode, String errorInfo) {
                // Only the error text is reported here, not the code.
                callback.invoke(0, errorInfo);
            }

            @Override
            public void onSuccess(String token) {
                callback.invoke(1, token);
            }
        });
        // Success reports the token the captcha returns, not necessarily the one passed in.
        tdBindCaptcha.verifyWithToken(token);

    }

}
