/*
 * Takes one TDUnbindCaptcha through a cancel, too many tries, a stopped server and a pass,
 * checking after each the error code its callback gets and the label its view shows. The steps
 * share one button and depend on their order. The three cancels come before the fourth attempt
 * that hits the limit, and a fresh server replaces the stopped one through the same system
 * property before the last attempt.
 */
package cn.zenbedex.captchalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;
import start.HostPage;

@RunWith(RobolectricTestRunner.class)
public class TDUnbindCaptchaTest {

    @Test
    public void buttonFollowsEachOutcome() throws Exception {
        ReplacementServer server = new ReplacementServer(new JSONObject());
        System.setProperty("captcha.server", server.baseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        TDUnbindCaptcha captcha = new TDUnbindCaptcha(activity,
                new CaptchaConfig.Builder().appName("app").partnerCode("partner").build(), new FMCaptchaCallBack() {
                    public void onReady() {
                    }

                    public void onFailed(int errorCode, String errorInfo) {
                        results.add("failed " + errorCode);
                    }

                    public void onSuccess(String token) {
                        results.add("success");
                    }
                });
        captcha.getView().performClick();
        HostPage.captchaPage();
        // The dialog is cancelled without its page ever loading. The callback gets 1006, and the
        // label stays at its starting text.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(HostPage.await(() -> results.size() == 1));
        assertEquals("failed 1006", results.get(0));
        assertEquals(activity.getString(R.string.td_click), captcha.captchaView.getLabel().toString());

        // Attempts two and three are cancelled the same way, and each adds a failure. That leaves
        // three results before the fourth attempt, whose loaded page answers with 1011 and the
        // too-many label.
        for (int asked = 2; asked <= 3; asked++) {
            captcha.getView().performClick();
            HostPage.captchaPage();
            ShadowDialog.getLatestDialog().cancel();
        }
        captcha.getView().performClick();
        HostPage.load(HostPage.captchaPage());
        assertTrue(HostPage.await(() -> results.size() == 4));
        assertEquals("failed 1011", results.get(3));
        assertEquals(activity.getString(R.string.td_try2much), captcha.captchaView.getLabel().toString());

        // With the server stopped, the click fails without any dialog being awaited, giving 10010
        // and the network-error label.
        server.stop();
        captcha.getView().performClick();
        assertTrue(HostPage.await(() -> results.size() == 5));
        assertEquals("failed 10010", results.get(4));
        assertEquals(activity.getString(R.string.td_network_error), captcha.captchaView.getLabel().toString());

        // The property is set again to the new server's URL before the next click, so the attempt
        // after it reaches a live server.
        server = new ReplacementServer(new JSONObject());
        System.setProperty("captcha.server", server.baseUrl());

        captcha.getView().performClick();
        HostPage.load(HostPage.captchaPage());
        assertTrue(HostPage.await(() -> results.size() == 6));
        assertEquals("success", results.get(5));
        assertEquals(activity.getString(R.string.td_pass), captcha.captchaView.getLabel().toString());
        // After a pass the view stops taking clicks.
        assertTrue(!captcha.captchaView.isClickable());
        server.stop();
    }
}
