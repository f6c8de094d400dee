package start;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import android.media.CamcorderProfile;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * What the device does for the identity-check screens under Robolectric: it has two cameras,
 * creates the preview surfaces, and delivers the preview frames that the host makes as NV21.
 */
public final class HostCamera {

    /** How the front camera is mounted: 270 on most phones. */
    public static int frontOrientation = 270;

    /** A device with a front camera (0) and a back camera (1) that records at low quality. */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = id == 0 ? frontOrientation : 90;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW,
                    ShadowCamcorderProfile.createProfile(10, 2, 3, 2, 200000, 15, 176, 144, 3, 12200, 8000, 1));
        }
    }

    /** Tells every preview surface under root that it was created. */
    public static void createSurfaces(View root) {
        if (root instanceof SurfaceView) {
            SurfaceView surface = (SurfaceView) root;
            for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** Delivers one preview frame to the camera that was opened last. */
    public static void frame(byte[] nv21) {
        Camera camera = opened;
        if (camera != null) {
            shadowOf(camera).invokePreviewCallback(nv21);
        }
    }

    public static Camera opened;

    /** The JPEG the camera takes when asked for a picture: what the host put before it. */
    public static byte[] scene = new byte[0];

    /**
     * Robolectric's camera, remembering the one opened last so the host can feed it frames, and
     * taking the scene as its picture.
     */
    @org.robolectric.annotation.Implements(Camera.class)
    public static class Shadow extends ShadowCamera {
        @org.robolectric.annotation.Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }

        /** As on a device, only quarter turns are taken. */
        @org.robolectric.annotation.Implementation
        protected void setDisplayOrientation(int degrees) {
            if (degrees < 0 || degrees >= 360 || degrees % 90 != 0) {
                throw new RuntimeException("set display orientation failed");
            }
            super.setDisplayOrientation(degrees);
        }

        @org.robolectric.annotation.Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(scene.clone(), opened);
        }
    }

    /**
     * An NV21 frame: dark background, a bright textured face (an ellipse, width w) centred at cx,
     * with dark eyes when eyesOpen and a dark mouth whose width is mouth.
     */
    public static byte[] face(int width, int height, int cx, boolean eyesOpen, int mouth) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        int cy = height / 2;
        int rx = width / 6;
        int ry = height / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = (x - cx) / (double) rx;
                double dy = (y - cy) / (double) ry;
                int luma = 30;
                if (dx * dx + dy * dy <= 1) {
                    luma = 200 + ((x / 3 + y / 3) % 2) * 40;
                    boolean eye = eyesOpen && y > cy - ry * 3 / 4 && y < cy - ry / 2
                            && Math.abs(Math.abs(x - cx) - rx / 2) < rx / 5;
                    boolean lips = y > cy + ry / 2 && y < cy + ry * 2 / 3 && Math.abs(x - cx) < mouth / 2;
                    if (eye || lips) {
                        luma = 20;
                    }
                }
                frame[y * width + x] = (byte) luma;
            }
        }
        return frame;
    }

    /** An NV21 frame of an ID card: a bright textured card on a dark table, inside the guide. */
    public static byte[] card(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean onCard = x > width / 10 && x < width * 7 / 10 && y > height / 8 && y < height * 5 / 8;
                frame[y * width + x] = (byte) (onCard ? 200 + ((x / 3 + y / 3) % 2) * 40 : 30);
            }
        }
        return frame;
    }
}
