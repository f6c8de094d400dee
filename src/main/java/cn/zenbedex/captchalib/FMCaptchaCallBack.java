package cn.zenbedex.captchalib;

/**
 * 验证码结果回调，每次请求只回调 onSuccess 或 onFailed 其中之一
 */
public interface FMCaptchaCallBack {

    void onReady();

    void onFailed(int errorCode, String errorInfo);

    void onSuccess(String token);
}
