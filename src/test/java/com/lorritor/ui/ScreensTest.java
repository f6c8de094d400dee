package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VedioComponent;
import com.lorritor.util.FVSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;
import start.HostCamera;
import start.IdentityHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.Shadow.class)
public class ScreensTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(IdentityHost.card());
        System.setProperty("lorritor.server", server.baseUrl());
        AuthBuilder.ID_NAME = null;
    }

    @After
    public void tearDown() {
        server.stop();
        AuthBuilder.videoLevel = 1;
        HostCamera.frontOrientation = 270;
    }

    private static SuperActivity open(android.os.Parcelable component) {
        return IdentityHost.open(new Intent().putExtra("component", component));
    }

    @Test
    public void scannedCardIsConfirmed() throws Exception {
        SuperActivity activity = open(new OCRComponent(true));
        assertTrue(IdentityHost.scanCard(activity));
        String result = IdentityHost.confirm(activity, "张三");
        assertTrue(result, result.startsWith("4 "));
        assertEquals("11010519491231002X", AuthBuilder.ID_NO);
    }

    @Test
    public void scanGoesOnWhenTheServerChangesTheCameraConfig() throws Exception {
        server.stop();
        server = new ReplacementServer(IdentityHost.card().put("configValue", "1"));
        System.setProperty("lorritor.server", server.baseUrl());
        // the settings answer comes once the camera is open
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        SuperActivity activity = open(new OCRComponent(true));
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        assertTrue(IdentityHost.scanCard(activity));
    }

    @Test
    public void overlayDimsAroundTheGuide() {
        OverlayView overlay = new OverlayView(org.robolectric.RuntimeEnvironment.getApplication(), null);
        Rect guide = new Rect(20, 20, 80, 60);
        overlay.setGuideAndRotation(guide, 0);
        overlay.setCameraPreviewRect(new Rect(0, 0, 100, 100));
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(screen));
        overlay.setGuideAndRotation(guide, 0);
        overlay.draw(new Canvas(screen));
        assertEquals(0x66, Color.alpha(screen.getPixel(5, 5)));
        assertTrue(Color.alpha(screen.getPixel(50, 40)) < 0x66);
    }

    @Test
    public void photographedCardIsConfirmed() throws Exception {
        AuthBuilder.ISMANUALOCR = true;
        SuperActivity activity = open(new OCRComponent(false));
        assertTrue(IdentityHost.photographCard(activity));
        assertEquals("张三", ((android.widget.EditText) activity.findViewById(com.lorritor.R.id.et_name)).getText().toString());
    }

    @Test
    public void blinkPassesLiveness() throws Exception {
        ArrayList<FVSdk.FVLivingType> blink = new ArrayList<>();
        blink.add(FVSdk.FVLivingType.FVLivingBlink);
        String result = IdentityHost.live(open(new LivingComponent(blink, 1, false)), IdentityHost::blinkingFace);
        assertEquals("000000", new JSONObject(result.substring(2)).getString("ret_code"));
        assertTrue(result.startsWith("2 "));
    }

    @Test
    public void uprightFrontCameraRunsLiveness() throws Exception {
        HostCamera.frontOrientation = 0;
        blinkPassesLiveness();
    }

    @Test
    public void videoProofIsUploaded() throws Exception {
        String result = IdentityHost.recordVideo(open(new VedioComponent("本人自愿办理此业务")));
        assertEquals("6 {\"ret_code\":\"000000\",\"ret_msg\":\"交易成功\"}", result);
    }

    @Test
    public void lowestVideoLevelRecordsAtTheSmallestSize() throws Exception {
        AuthBuilder.videoLevel = 0;
        videoProofIsUploaded();
    }

    @Test
    public void livenessGivesUpAfterMaxFailTimes() throws Exception {
        ArrayList<FVSdk.FVLivingType> blink = new ArrayList<>();
        blink.add(FVSdk.FVLivingType.FVLivingBlink);
        // the face stays still for a while, then leaves the frame, again and again
        SuperActivity activity = open(new LivingComponent(blink, 1, false));
        String result = IdentityHost.live(activity, frame -> frame % 60 < 45
                ? start.HostCamera.face(IdentityHost.WIDTH, IdentityHost.HEIGHT, IdentityHost.WIDTH / 2, true, 60)
                : new byte[IdentityHost.WIDTH * IdentityHost.HEIGHT * 3 / 2]);
        assertTrue(result, result.startsWith("-1 "));
        assertEquals("900006", new JSONObject(result.substring(3)).getString("ret_code"));
        assertEquals(activity.getString(com.lorritor.R.string.super_tip_step_1_failed),
                ((android.widget.TextView) activity.findViewById(com.lorritor.R.id.tv_tip)).getText().toString());
    }

    @Test
    public void failedUploadAsksToScanAgain() throws Exception {
        server.stop();
        SuperActivity activity = open(new OCRComponent(true));
        android.widget.TextView tip = activity.findViewById(com.lorritor.R.id.tv_tip_long_time);
        String netError = activity.getString(com.lorritor.R.string.super_net_error);
        assertTrue(IdentityHost.show(i -> start.HostCamera.card(IdentityHost.WIDTH, IdentityHost.HEIGHT), 200,
                () -> netError.contentEquals(tip.getText())));
    }

    @Test
    public void videoWithoutFaceIsRefused() throws Exception {
        SuperActivity activity = open(new VedioComponent("本人自愿办理此业务"));
        assertEquals(null, IdentityHost.recordVideo(activity, false));
        assertEquals(activity.getString(com.lorritor.R.string.super_can_not_detect_face),
                org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
