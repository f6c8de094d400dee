/*
 * Checks two edge cases of the captcha page classes directly, with no server: a dialog shown with
 * no listener, and a web view whose load fails and then succeeds. The web view client is driven by
 * hand through its callbacks, in the order a browser would call them.
 */
package cn.zenbedex.captchalib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import cn.zenbedex.captchalib.common.ErrorCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptchaPageTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dialogWithoutListenerCanBeCancelled() {
        // No listener is set before the cancel, so the cancel has to work without one. Idling the
        // looper lets the dismissal take effect before the check.
        CaptchaDialog dialog = new CaptchaDialog(activity, "about:blank", 1);
        dialog.show();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadAfterAFailedLoadIsReported() {
        CaptchaWebView page = new CaptchaWebView(activity);
        final List<String> events = new ArrayList<>();
        page.setListener(new CaptchaWebView.EventListener() {
            public void onError(int errCode, String msg) {
                events.add("error " + errCode);
            }

            public void onTimestamp(long time) {
                events.add("loaded");
            }
        });
        WebViewClient client = shadowOf(page).getWebViewClient();
        String url = "http://127.0.0.1/page";
        client.onPageStarted(page, url, null);
        // A failed load followed by a good reload must give exactly one error and then one loaded
        // event. If the error stopped later loads from being reported, the list would lack
        // "loaded".
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", url);
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        assertEquals(Arrays.asList("error " + ErrorCodes.pageLoadErrorCode, "loaded"), events);
    }
}
