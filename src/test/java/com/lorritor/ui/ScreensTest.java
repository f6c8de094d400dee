package com.lorritor.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VedioComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static SuperActivity open(Parcelable component) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SuperActivity activity = Robolectric.buildActivity(SuperActivity.class,
                new Intent().putExtra("component", component)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static byte[] card() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 250, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.DKGRAY);
        new android.graphics.Canvas(bitmap).drawRect(280, 40, 370, 160, new android.graphics.Paint());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void ocrManualPhotosReachTheConfirmation() throws Exception {
        org.json.JSONObject read = new org.json.JSONObject().put("id_name", "张三")
                .put("id_number", "11010519491231002X").put("validity_period", "2010.01.01-2030.01.01");
        replacement.ReplacementServer server = new replacement.ReplacementServer(read);
        System.setProperty("lorritor.server", server.baseUrl());
        SuperActivity activity = open(new OCRComponent(true));
        android.app.Fragment scan = activity.getFragmentManager().getFragments().get(0);
        Intent photo = new Intent().putExtra("bytes", card());
        scan.onActivityResult(99, android.app.Activity.RESULT_OK, photo);
        String back = activity.getString(com.lorritor.R.string.super_take_back);
        org.junit.Assert.assertTrue(start.HostPage.await(() -> back.equals(((android.widget.TextView)
                activity.findViewById(com.lorritor.R.id.tv_front_back_tips)).getText().toString())));
        scan.onActivityResult(99, android.app.Activity.RESULT_OK, photo);
        org.junit.Assert.assertTrue(start.HostPage.await(() ->
                activity.getFragmentManager().getFragments().get(0) instanceof ConfirmFragment));
        org.junit.Assert.assertEquals("张三", ((android.widget.EditText) activity.findViewById(com.lorritor.R.id.et_name)).getText().toString());
        server.stop();
    }

    @Test
    public void living() {
        assertNotNull(open(new LivingComponent()));
    }

    @Test
    public void video() {
        assertNotNull(open(new VedioComponent("我自愿办理")));
    }
}
