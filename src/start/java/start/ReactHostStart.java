/*
 * Drives TDRickModule the way JavaScript would: a blackbox read, the captcha pop-up and its token
 * check, a blackbox read under a wrong environment, the embedded captcha button, and the
 * WXEntryActivity, printing each answer. Answers can arrive later, so each step that depends on
 * one waits through HostPage.await on a one-element array that the callback fills. Calling
 * captchaPage and then load takes the place of a browser showing the page.
 */
package start;

import android.app.Activity;
import android.webkit.WebView;

import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenbedex.android.shell.FMAgent;
import cn.zenbedex.captchalib.CaptchaConfig;
import cn.zenbedex.captchalib.FMCaptchaCallBack;
import cn.zenbedex.captchalib.TDUnbindCaptcha;

import com.briradex.umeng.TDRickModule;
import com.briradex.wxapi.WXEntryActivity;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import replacement.ReplacementServer;

/**
 * Start of the React Native part: a host that does React Native's share and no more. It creates a
 * real activity, the module around it, and calls the module's methods as JavaScript does,
 * printing what each callback receives; the captcha requests go to the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostStart {

    @Test
    public void run() throws Exception {
        ReplacementServer server = new ReplacementServer(new JSONObject());
        System.setProperty("captcha.server", server.baseUrl());
        // The context gets this activity as its current activity before the module is built, so
        // the captcha dialog has a screen to appear on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        TDRickModule module = new TDRickModule(context);

        module.getBlackBox(args -> System.out.println("getBlackBox -> " + Arrays.toString(args)));

        // A one-element array lets the lambda store the token, because a local variable captured
        // by a lambda must be effectively final. The token is the callback's second argument.
        String[] token = new String[1];
        module.showCapcha(args -> {
            System.out.println("showCapcha -> " + Arrays.toString(args));
            token[0] = String.valueOf(args[1]);
        });
        WebView page = HostPage.captchaPage();
        // captchaPage returns null if no dialog shows within its ten-second wait. The load is then
        // skipped, the await below times out, and a null token is passed on.
        if (page != null) {
            HostPage.load(page);
        }
        HostPage.await(() -> token[0] != null);

        boolean[] checked = new boolean[1];
        module.verifyCapchaToken(token[0], args -> {
            System.out.println("verifyCapchaToken -> " + Arrays.toString(args));
            checked[0] = true;
        });
        HostPage.await(() -> checked[0]);

        // An environment other than the sandbox makes getBlackBox answer with a failure, as
        // TDRickModuleTest checks. The sandbox is restored right afterwards so the later steps run
        // as before.
        FMAgent.init(activity, "staging");
        module.getBlackBox(args -> System.out.println("getBlackBox, wrong environment -> " + Arrays.toString(args)));
        FMAgent.init(activity, FMAgent.ENV_SANDBOX);

        // an app that embeds the captcha button instead of the pop-up
        TDUnbindCaptcha button = new TDUnbindCaptcha(activity, new CaptchaConfig.Builder().appName("app")
                .partnerCode("partner").build(), new FMCaptchaCallBack() {
            public void onReady() {
            }

            public void onFailed(int errorCode, String errorInfo) {
                System.out.println("captcha button failed -> " + errorCode);
            }

            public void onSuccess(String token) {
                System.out.println("captcha button passed -> " + token);
            }
        });
        // The label is the button view's second child. It is printed before the tap and again once
        // the button has stopped taking clicks, which is the state a passed captcha leaves it in.
        TextView label = (TextView) ((ViewGroup) button.getView()).getChildAt(1);
        System.out.println("captcha button shows: " + label.getText());
        button.getView().performClick();
        HostPage.load(HostPage.captchaPage());
        HostPage.await(() -> !button.getView().isClickable());
        System.out.println("captcha button shows: " + label.getText());

        // The activity is only started and its finishing state printed, not asserted.
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        System.out.println("WXEntryActivity started, finishing: " + wx.isFinishing());
        server.stop();
    }
}
