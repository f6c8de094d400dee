package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zenbedex.captchalib.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a browser engine does for the captcha dialog under Robolectric, whose WebView runs no
 * pages: it loads the page the dialog asked for, tells the web view client, and runs the page's
 * one script line, which hands its result to the app's bridge.
 */
public final class HostPage {

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** The web view of the captcha dialog on screen, once the captcha server has answered. */
    public static WebView captchaPage() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof cn.zenbedex.captchalib.view.CaptchaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : find(dialog.getWindow().getDecorView());
    }

    private static WebView find(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Loads the page, reports it loaded, and runs its script against the bridge. */
    public static void load(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        String page;
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            page = out.toString(StandardCharsets.UTF_8);
        }
        client.onPageFinished(webView, url);
        Matcher line = Pattern.compile("var bridgeCall = (.*);").matcher(page);
        if (line.find()) {
            org.json.JSONArray call = new org.json.JSONArray(line.group(1));
            Object bridge = shadowOf(webView).getJavascriptInterface(Config.orSetting(null, "captcha.bridge"));
            bridge.getClass().getMethod(call.getString(0), String.class).invoke(bridge, call.getString(1));
        }
    }
}
