/*
 * Tests the confirmation screen that SuperActivity opens for an already-read card, which is passed
 * as an IDResponse in the result extra. The confirm helper opens the screen, and type fills in the
 * name and taps next. Each outcome is read from the latest toast or from the activity result.
 * Every test gets a fresh server, whose URL is set in the system property before the screen opens.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.IDResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;
import start.HostPage;
import start.IdentityHost;

@RunWith(RobolectricTestRunner.class)
public class ConfirmFragmentTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(new JSONObject());
        System.setProperty("lorritor.server", server.baseUrl());
        // ID_NAME is a static shared with other code in the process, so it is cleared before each
        // test to keep a value set elsewhere from reaching this one.
        AuthBuilder.ID_NAME = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SuperActivity confirm(String name, String number) {
        IDResponse read = new IDResponse();
        read.id_name = name;
        read.id_number = number;
        return IdentityHost.open(new Intent().putExtra("result", read));
    }

    private static void type(SuperActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        activity.findViewById(R.id.tv_next).performClick();
    }

    @Test
    public void emptyNameIsRefused() {
        SuperActivity activity = confirm("张三", "11010519491231002X");
        type(activity, "");
        // An empty name is refused with a toast, and the activity does not finish.
        assertEquals(activity.getString(R.string.super_invalid_id_name_input), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void badNumberIsRefused() {
        // This number differs from the one the other tests use only in its last character. The
        // screen refuses it with the invalid-number toast.
        SuperActivity activity = confirm("张三", "110105194912310021");
        type(activity, "张三");
        assertEquals(activity.getString(R.string.super_invalid_id_no_scan), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unchangedNameGoesBackAtOnce() throws Exception {
        // An unchanged name needs no server, because the result, code 4 with the number, is set
        // during the click itself. That is why no wait comes before the checks.
        SuperActivity activity = confirm("张三", "11010519491231002X");
        type(activity, "张三");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4, result.getIntExtra("code", 0));
        assertEquals("11010519491231002X", result.getStringExtra("id_no"));
    }

    @Test
    public void editedNameIsConfirmedByTheServer() throws Exception {
        // An edited name goes to the server, so the test waits for the result. The result carries
        // the server's ret_code and the edited name.
        SuperActivity activity = confirm("张三", "11010519491231002X");
        type(activity, "张三丰");
        assertTrue(HostPage.await(() -> shadowOf(activity).getResultIntent() != null));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4, result.getIntExtra("code", 0));
        assertEquals("000000", new JSONObject(result.getStringExtra("json")).getString("ret_code"));
        assertEquals("张三丰", result.getStringExtra("id_name"));
    }

    @Test
    public void editedNameWithoutNetworkAsksToRetry() throws Exception {
        // The server is stopped before the screen opens, so the edited name brings only the retry
        // toast and no result is set.
        server.stop();
        SuperActivity activity = confirm("张三", "11010519491231002X");
        type(activity, "张三丰");
        assertTrue(HostPage.await(() -> "网络异常,请重试".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, shadowOf(activity).getResultIntent());
    }
}
