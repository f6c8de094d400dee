/*
 * Wraps TDBindCaptcha for an embedded button. A click on CaptchaView posts a refresh task to the
 * main thread and starts verify. The result callback posts an error or success task for the view,
 * then passes the result to the host's callback unchanged. The host places getView in its own
 * layout.
 */
package cn.zenbedex.captchalib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.zenbedex.captchalib.crypto.TaskRunner;
import cn.zenbedex.captchalib.view.CaptchaView;

/**
 * 嵌入式验证码：宿主把 captchaView 放进自己的布局，点击后弹框验证，按结果切换按钮状态
 */
public class TDUnbindCaptcha {
    final Context context;
    final CaptchaView captchaView;
    private final TDBindCaptcha bindCaptcha;

    public TDUnbindCaptcha(Activity activity, CaptchaConfig config, final FMCaptchaCallBack callBack) {
        context = activity;
        // The view is built with the activity and owned by this object; getView returns that same
        // view each time.
        captchaView = new CaptchaView(activity);
        bindCaptcha = TDBindCaptcha.init(activity, config, new FMCaptchaCallBack() {
            @Override
            public void onReady() {
                callBack.onReady();
            }

            @Override
            public void onFailed(int errorCode, String errorInfo) {
                TaskRunner.postMain(new CaptchaErrorTask(TDUnbindCaptcha.this, errorCode));
                callBack.onFailed(errorCode, errorInfo);
            }

            @Override
            public void onSuccess(String token) {
                TaskRunner.postMain(new CaptchaSuccessTask(TDUnbindCaptcha.this));
                callBack.onSuccess(token);
            }
        });
        captchaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskRunner.postMain(new CaptchaRefreshTask(TDUnbindCaptcha.this));
                bindCaptcha.verify();
            }
        });
    }

    public View getView() {
        return captchaView;
    }
}
