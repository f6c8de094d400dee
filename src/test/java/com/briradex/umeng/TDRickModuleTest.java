/*
 * Tests getBlackBox, showCapcha and verifyCapchaToken as JavaScript calls them, collecting every
 * callback's argument array in answers. Each test gets a fresh server, activity and module, with
 * FMAgent in the sandbox environment. tearDown stops the server and resets FMAgent to production
 * with no context, so a test that changes the environment does not carry that change into the
 * next. In each answer, index 0 is 1 on success and 0 on failure, and index 1 is the payload.
 */
package com.briradex.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import cn.zenbedex.android.shell.FMAgent;

import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;
import start.HostPage;

@RunWith(RobolectricTestRunner.class)
public class TDRickModuleTest {
    private ReplacementServer server;
    private TDRickModule module;
    private final List<Object[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(new JSONObject());
        System.setProperty("captcha.server", server.baseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        module = new TDRickModule(context);
        FMAgent.init(activity, FMAgent.ENV_SANDBOX);
    }

    @After
    public void tearDown() {
        server.stop();
        FMAgent.init(null, FMAgent.ENV_PRODUCTION);
    }

    @Test
    public void getBlackBoxGivesTheDeviceBlackBox() throws Exception {
        // getBlackBox answers during the call itself, with no looper run, so the size can be
        // checked straight afterwards.
        module.getBlackBox(answers::add);
        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0)[0]);
        // The payload is Base64 with no line wrapping over UTF-8 JSON. It carries the environment
        // set in setUp and a device string that contains the build model.
        JSONObject box = new JSONObject(new String(Base64.decode((String) answers.get(0)[1], Base64.NO_WRAP), "UTF-8"));
        assertEquals(FMAgent.ENV_SANDBOX, box.getString("env"));
        assertTrue(box.getString("device").contains(android.os.Build.MODEL));
    }

    @Test
    public void wrongEnvironmentFailsBlackBoxAndCaptcha() {
        // Under an unknown environment the blackbox fails with the environment's name in its
        // payload. The captcha then fails at once, with 1002 followed by the
        // fingerprint-not-mounted message.
        FMAgent.init(null, "staging");
        module.getBlackBox(answers::add);
        assertEquals(0, answers.get(0)[0]);
        assertTrue(String.valueOf(answers.get(0)[1]).contains("staging"));
        module.showCapcha(answers::add);
        assertEquals("1002" + cn.zenbedex.captchalib.common.ErrorCodes.fingerprintNotMountedMessage, answers.get(1)[1]);
    }

    @Test
    public void captchaTokenComesBackOnceAndChecksOut() throws Exception {
        // The token from a loaded page is checked once and passes.
        module.showCapcha(answers::add);
        HostPage.load(HostPage.captchaPage());
        assertTrue(HostPage.await(() -> answers.size() == 1));
        assertEquals(1, answers.get(0)[0]);
        String token = (String) answers.get(0)[1];

        module.verifyCapchaToken(token, answers::add);
        assertTrue(HostPage.await(() -> answers.size() == 2));
        assertEquals(1, answers.get(1)[0]);

        // The same token with a "0" appended is refused with a failure and "token invalid".
        module.verifyCapchaToken(token + "0", answers::add);
        assertTrue(HostPage.await(() -> answers.size() == 3));
        assertEquals(0, answers.get(2)[0]);
        assertEquals("token invalid", answers.get(2)[1]);
    }

    @Test
    public void captchaFailsWhenTheServerIsGone() throws Exception {
        // With the server stopped before the call, the pop-up answers with a failure without any
        // page being loaded.
        server.stop();
        module.showCapcha(answers::add);
        assertTrue(HostPage.await(() -> answers.size() == 1));
        assertEquals(0, answers.get(0)[0]);
    }

    @Test
    public void captchaNeedsANetwork() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected, so showCapcha fails during the call with 1001
        // followed by the no-network message.
        for (android.net.Network network : connectivity.getAllNetworks()) {
            org.robolectric.Shadows.shadowOf(connectivity.getNetworkInfo(network))
                    .setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
        }
        module.showCapcha(answers::add);
        assertEquals(0, answers.get(0)[0]);
        assertEquals("1001" + cn.zenbedex.captchalib.common.ErrorCodes.noNetworkMessage, answers.get(0)[1]);
    }

    @Test
    public void pageThatNeverLoadsTimesOut() throws Exception {
        module.showCapcha(answers::add);
        android.webkit.WebView page = HostPage.captchaPage();
        // Only the start of a load is reported, never its finish. Nine seconds of looper time then
        // fire the page timeout, which answers exactly once with 1009.
        org.robolectric.Shadows.shadowOf(page).getWebViewClient().onPageStarted(page, "about:blank", null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, answers.size());
        assertEquals("1009", answers.get(0)[1]);
    }
}
