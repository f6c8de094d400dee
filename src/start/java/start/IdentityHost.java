package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.ui.CameraPortraitActivity;
import com.lorritor.ui.ConfirmFragment;
import com.lorritor.ui.SuperActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

/**
 * The app that starts the identity-check screens, and the user and device around them: it opens
 * SuperActivity with an intent, shows the camera a card or a face, taps as a user would, and reads
 * the activity result.
 */
public final class IdentityHost {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    private static ActivityController<SuperActivity> controller;

    /** The card the replacement server's OCR reports: a name and ID number made for the tries. */
    public static JSONObject card() throws Exception {
        return new JSONObject().put("id_name", "张三").put("id_number", "11010519491231002X")
                .put("validity_period", "2010.01.01-2030.01.01");
    }

    /** Starts SuperActivity on a device with two cameras, all permissions granted. */
    public static SuperActivity open(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HostCamera.install();
        controller = Robolectric.buildActivity(SuperActivity.class, intent).setup();
        SuperActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        HostCamera.createSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    /** "code json" of the activity result, or null while there is none. */
    public static String result(Activity activity) {
        Intent result = shadowOf(activity).getResultIntent();
        return result == null ? null : result.getIntExtra("code", 0) + " " + result.getStringExtra("json");
    }

    /** Shows the camera frames, one each 20 ms, until done holds or count frames are shown. */
    public static boolean show(IntFunction<byte[]> frames, int count, java.util.function.BooleanSupplier done)
            throws InterruptedException {
        for (int i = 0; i < count && !done.getAsBoolean(); i++) {
            HostCamera.frame(frames.apply(i));
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    static boolean confirmShown(SuperActivity activity) {
        return activity.getFragmentManager().getFragments().get(0) instanceof ConfirmFragment;
    }

    /** Holds the card under the camera, front then back, until the confirmation shows. */
    public static boolean scanCard(SuperActivity activity) throws InterruptedException {
        return show(i -> HostCamera.card(WIDTH, HEIGHT), 300, () -> confirmShown(activity));
    }

    /** A photo of the card, as the camera app hands it back. */
    public static byte[] cardPhoto() {
        Bitmap photo = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.LTGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(photo).drawOval(280, 40, 370, 160, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Photographs the card by hand: agrees, taps the photo button (the first tap turns it into the
     * camera button), and on the camera screen that opens, with the card before the camera, taps
     * the shutter; front then back. The host activity pauses while the camera screen covers it.
     */
    public static boolean photographCard(SuperActivity activity) throws InterruptedException {
        TextView side = activity.findViewById(R.id.tv_front_back_tips);
        String back = activity.getString(R.string.super_take_back);
        HostCamera.scene = cardPhoto();
        ((android.widget.CheckBox) activity.findViewById(R.id.check_box_agree)).setChecked(true);
        activity.findViewById(R.id.photo_btn).performClick();
        for (int photo = 0; photo < 2; photo++) {
            activity.findViewById(R.id.photo_btn).performClick();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) {
                return false;
            }
            controller.pause();
            ActivityController<CameraPortraitActivity> camera =
                    Robolectric.buildActivity(CameraPortraitActivity.class, started.intent).setup();
            HostCamera.createSurfaces(camera.get().getWindow().getDecorView());
            ViewGroup screen = (ViewGroup) ((ViewGroup) camera.get().findViewById(android.R.id.content)).getChildAt(0);
            screen.getChildAt(screen.getChildCount() - 1).performClick(); // the shutter
            shadowOf(activity).receiveResult(started.intent, shadowOf(camera.get()).getResultCode(),
                    shadowOf(camera.get()).getResultIntent());
            camera.destroy();
            controller.resume();
            if (photo == 0 && !HostPage.await(() -> back.contentEquals(side.getText()))) {
                return false;
            }
        }
        return HostPage.await(() -> confirmShown(activity));
    }

    /** Types the name on the confirmation and taps next; the result, or null. */
    public static String confirm(SuperActivity activity, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        activity.findViewById(R.id.tv_next).performClick();
        HostPage.await(() -> result(activity) != null);
        return result(activity);
    }

    /** A face that blinks once it has been seen steady for a while. */
    public static byte[] blinkingFace(int frame) {
        return HostCamera.face(WIDTH, HEIGHT, WIDTH / 2, frame < 40 || frame % 2 == 0, 60);
    }

    /** Taps start, waits out the countdown and shows the camera the frames; the result, or null. */
    public static String live(SuperActivity activity, IntFunction<byte[]> frames) throws InterruptedException {
        activity.findViewById(R.id.tv_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        show(frames, 600, () -> result(activity) != null);
        return result(activity);
    }

    /**
     * Records the user reading the text: taps record, the device writes the video (a face in each
     * frame), taps stop after the two seconds the recorder needs, then taps upload.
     */
    public static String recordVideo(SuperActivity activity) throws Exception {
        return recordVideo(activity, true);
    }

    /** As recordVideo; without a face the video shows an empty room. */
    public static String recordVideo(SuperActivity activity, boolean withFace) throws Exception {
        TextView record = activity.findViewById(R.id.tv_record);
        record.performClick();
        File video = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraApp"), "VIDEO.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Bitmap face = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        if (withFace) {
            new Canvas(face).drawOval(60, 80, 180, 240, paint);
        }
        for (long us = 500000; us <= 10000000; us += 500000) {
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), us, face);
        }
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        if (record.getText().length() == 0) {
            record.performClick();
        }
        String upload = activity.getString(R.string.super_upload);
        if (!HostPage.await(() -> upload.contentEquals(record.getText()))) {
            return null;
        }
        record.performClick();
        HostPage.await(() -> result(activity) != null);
        return result(activity);
    }
}
