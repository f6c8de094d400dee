/*
 * Checks that the manifest declares WXEntryActivity under its full class name, so that an explicit
 * intent resolves to it.
 */
package com.briradex.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void manifestEntryStartsAndHandsBack() {
        Intent callback = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.briradex.wxapi.WXEntryActivity");
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(callback, PackageManager.MATCH_DEFAULT_ONLY));
        // isFinishing is read straight after setup, so the activity must already be finishing by
        // the end of create, start and resume.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get().isFinishing());
    }
}
