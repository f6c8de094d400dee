/*
 * Runs a camera screen that captures both sides of a card, front first and then back, and hands
 * each captured image to OcrPresenter for upload. The camera callback copies each preview frame
 * into a shared buffer under threadLock. A background thread started in initSdk (this class's run)
 * passes the newest buffer to the static OCR SDK instance and posts tips, edge updates and focus
 * requests to mHandler on the main thread. When the SDK's registered listener reports a side,
 * detection pauses, the image floats into its slot and the upload starts; presenter callbacks then
 * flip to the back side, finish, or turn the slot back to its placeholder and rescan. A photo
 * button offers a manual path through a separate camera activity whose picture is uploaded the
 * same way.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.b.OcrPresenter;
import com.lorritor.component.OCRComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.DebugLog;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Rotate3dAnimation;
import com.lorritor.util.Size;
import com.lorritor.util.Utils;
import com.lianlian.face.DetectionInfo;
import com.lianlian.face.FaceUtil;
import com.lianlian.face.LLog;
import com.lianlian.face.OCR;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OcrFragment extends BaseFragment implements Runnable {
    private static final float BITMAP_DEFAULT_LEVEL = 6.0F;
    private static final int DETECTED_SIMPLE_NUM = 10;
    /**
     * Handler message codes posted by ocrDetListener and handled in initHandler to animate and
     * upload the captured side; these, MSG_AUTO_FOCUS and the private codes below must stay
     * distinct because one handler switches on all of them.
     */
    static final int OCR_BACK = 10003;
    static final int OCR_FRONT = 10002;
    /**
     * Vibrator pattern of alternating off and on durations in milliseconds (wait 0, buzz 70, pause
     * 10, buzz 40), played once because callers pass -1 as the repeat index.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{
            0, 70, 10, 40
    };
    private final float MIN_FOCUS_SCORE = 29.5f; // 传给SDK的对焦最小分数
    private final String TAG = "OcrFragment";
    /**
     * Open camera or null; closeCamera always nulls it, openCamera returns early while it is set,
     * and both the MSG_AUTO_FOCUS handler and triggerAutoFocus check it before use.
     */
    Camera camera;
    SurfaceView surfaceView;
    private OverlayView mOverlay;
    private FrameLayout previewFrame;
    int cameraOrientation;
    protected int mFrameOrientation = 1;
    boolean opCamera;
    OCRComponent mOcrComponent;
    /**
     * Static, so one SDK instance is shared by every OcrFragment; initSdk releases whatever an
     * earlier instance left before creating a new one, and onDestroy clears it under threadLock.
     */
    private static OCR mSdk;
    private int rotation;
    /**
     * Cleared by the first frame that reaches onPreviewBack, which then reports onFirstFrame once;
     * nothing in this class sets it back to true.
     */
    protected boolean mFirstPreviewFrame = true;
    Size cameraSize;
    boolean isRunning = false;
    private int cameraRotation;
    private boolean startScan = true;
    private boolean isScanningFront = true;//默认正面 标志识别什么类型。
    private int mDetectedCount;
    private float mLastScore = 0.f;
    private float mTotalScore;
    /**
     * Detection state shared across threads: the detection thread passes it to cardDet under
     * threadLock, the main thread reads it on EdgeUpdate and OCR_FRONT, and agreeChanged swaps in
     * a fresh object when consent is withdrawn.
     */
    private DetectionInfo dInfo;
    private DetectionInfo lastDetectionInfo;//边框画线的数据源
    /**
     * Registered with the SDK in onInitCamera. It picks the side by dInfo.cardType, not by its
     * type argument: 0 stores the card and face images and posts OCR_FRONT, 1 replaces bmBack and
     * posts OCR_BACK, any other value does nothing. Both known sides clear startDetect, so no
     * further preview frames are accepted until resetImageAnimation or switchBackCard sets it
     * again.
     */
    OCR.OcrDetListener ocrDetListener = new OCR.OcrDetListener() {
        @Override
        public boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float score1, float score2, float score3) {
            switch (dInfo.cardType) {
                case 0:
                    startDetect = false;
                    dInfo.frontBitmap = Bitmap.createBitmap(cardBitmap);
                    dInfo.frontFaceBitmap = Bitmap.createBitmap(faceBitmap);
                    bmFront = Bitmap.createBitmap(cardBitmap);
                    mHandler.sendEmptyMessage(OCR_FRONT);
                    break;
                case 1:
                    startDetect = false;
                    // The previous back image is recycled before being replaced, so its pixel
                    // memory is released at once.
                    if (bmBack != null && !bmBack.isRecycled()) {
                        bmBack.recycle();
                    }
                    bmBack = Bitmap.createBitmap(cardBitmap);
                    mHandler.sendEmptyMessage(OCR_BACK);
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    private volatile boolean startDetect = true;    //一个正反面的总开关。true为开始检测。
    private volatile boolean detectTimeout = false;  //识别卡片的总超时开关，超时dialog之后为true，否则为false
    private float mBitmapMaxLevel = 12;
    private int mBackCount = 0;
    private final int CardDetected = 98;//广播分发采用消息机制，手动异步
    private final int EdgeUpdate = 97;
    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;
    /**
     * Created in initHandler on the main thread and nulled in onDestroy under threadLock; the
     * detection thread posts to it and ends when it finds it null.
     */
    private Handler mHandler;
    private long focusCompletedAt;//上次对焦完成时间
    private long focusStartedAt;//上次对焦开始时间
    private volatile boolean focusCompleted;//上次对焦是否完成
    /**
     * Time of the previously processed frame, used only for the frame-interval log in run.
     */
    private long timeBefore = 0;
    private OcrPresenter mPresenter;
    private boolean firstCameraFail = true;
    /**
     * Latest preview frame, allocated on the first frame with that frame's length and overwritten
     * by each later one; read and written only under threadLock.
     */
    private byte[] dataBuffer;
    private final Object threadLock = new Object();
    /**
     * frameIndex counts frames accepted by onPreviewBack and threadIndex holds the count the
     * detection thread last processed; when they are equal the thread sleeps, and when several
     * frames arrived meanwhile it jumps straight to the newest.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private Bitmap bmFront;
    private Bitmap bmBack;
    /**
     * Before any tip the gap is 3000 ms; once a tip is sent or rescan runs, the gap becomes
     * TIP_SLIP_TIME.
     */
    private boolean isFirstTips = true;
    private final long TIP_SLIP_TIME = 4500;
    /**
     * Time of the last tip decision in run, or 0 before the first; rescan sets it to now so tips
     * are held back right after a restart.
     */
    private long tipsTime;
    private View vFront;//模拟前置卡片view
    private ImageView ivFront;//模拟前置卡片imageview

    private View vTips;
    private View vDemo;
    private View vDetecting;
    private TextView tvFrontAndBackTips;
    private TextView tvTipLongTime;//长时间没检测到请重新入网卡片


    private Runnable longTimeTask;
    /**
     * Last long-wait dialog shown, kept so hideLongTimeDialog can dismiss it when a presenter
     * response arrives.
     */
    AlertDialog timeoutDialog = null;

    private View vFloat;
    private ImageView ivFloat;//识别后变成浮层的imageview
    private View vBottom;

    private View vBack;
    private ImageView ivBack;

    private boolean needResetImg = false;//扫描失败是否需要重置图片
    /**
     * True while resetImageAnimation runs; resetImageView then only sets needResetImg instead of
     * starting a second flip.
     */
    private boolean resetingImg = false;


    /**
     * Start time in milliseconds for getExpendTime, set when the front image finishes floating
     * into its slot.
     */
    long expendTimeStart = 0;


    /**
     * Camera layout setting: -1 until onCreate reads the cached value, and onConfigBack may
     * replace it with a new server value, which is then cached under CAMERA_SIZE_CONFIG.
     */
    private int cameraConfig = -1;
    private final String CAMERA_SIZE_CONFIG = "CAMERE_SIZE_CONFIG";
    private TextView tvTakeCardTips;
    private TextView photoBtn;
    /**
     * presenter 回调
     */
    private OcrPresenter.OcrView mPresenterView = new OcrPresenter.OcrView() {
        @Override
        public void onWaiting(boolean isWaiting) {
            // Waiting builds a fresh longTimeTask, posts it 15000 ms ahead and swaps the tip view
            // for the progress view.
            if (isWaiting) {
                longTimeTask = getLongTask();
                mHandler.postDelayed(longTimeTask, 15000);
                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                // A null token removes every pending callback and message on mHandler, not only
                // longTimeTask, so a queued MSG_AUTO_FOCUS or tip message is dropped too.
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onUploadFailed(BaseResponse response) {
            // Returns once the fragment is no longer added, so no tip or image reset starts on a
            // detached fragment.
            if (!OcrFragment.this.isAdded())
                return;
            if (response != null)
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg", response.getRet_msg(), "ret_code", response.getRet_code()), isScanningFront);
            // One return code gets the local network-error text; any other response shows the
            // server's own message.
            if (response != null && response.getRet_code().equals("900002")) {
                showTipMessage(getStringSafely(R.string.super_net_error));
            } else {
                showTipMessage(response.getRet_msg());
            }
            // Clears the presenter's wait start and sets needResetImg before the reset, so
            // resetImageAnimation ends by calling rescan and scanning resumes on the same side.
            mPresenter.setWaitStart(0L);
            needResetImg = true;
            resetImageView();
        }

        @Override
        public void onFrontSend(BaseResponse response) {
            // Skipped once scanning has moved to the back side, so a late front response cannot
            // flip the screen a second time.
            if (!OcrFragment.this.isAdded() || !isVisible() || !isScanningFront)
                return;
            try {
                // Success vibrates, removes the manual-entry button and moves to the back side;
                // failure shows a tip, rescans the front and turns the front slot back to its
                // placeholder.
                if (response.isSuccess()) {
                    //成功
                    vibratePhone();
                    mHost.cancelRightButton();
                    switchBackCard();
                } else {
                    //失败
                    showTipMessage(getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(response.getRet_msg());
                    rescan();
                }
                if (response != null && !response.isSuccess())
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
                if (!response.isSuccess())
                    resetImageView();
                // Every front response that gets this far closes the long-wait dialog if it is
                // showing.
                hideLongTimeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onBackSend(BaseResponse response) {

            // Success hides the preview and hands over to the presenter through showFloatBack; the
            // back image is already in its slot from showFloatBackPare.
            if (response.isSuccess()) {
                vibratePhone();
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
            } else {
                // Failures are counted by the presenter: at 3 a blocking dialog that sets
                // detectTimeout asks for the back again, at 5 the host gets an OCR_TIME_OUT
                // result, and those two counts do not rescan here. Any other count shows a tip and
                // rescans; for example a 4th failure with an ordinary return code shows the
                // generic detect-failed text.
                resetImageView();
                if (mPresenter.getBackFailTimes() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_scan_back_pls));
                } else {
                    if (mPresenter.getBackFailTimes() == 5) {
                        mHost.optionBack(-1, new BaseResponse(BaseResponse.ResponseError.OCR_TIME_OUT).toJson());
                    } else {
                        // This return code shows the server's message instead of the generic text;
                        // both branches then rescan.
                        if (response.getRet_code().equals("410006")) {
                            showTipMessage("" + response.getRet_msg());
                            rescan();
                        } else {
                            showTipMessage(getStringSafely(R.string.super_detect_failed));
                            rescan();
                        }
                    }
                }
                if (response != null)
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
            }
            hideLongTimeDialog();
        }

        @Override
        public long getExpendTime() {
            // Elapsed milliseconds since expendTimeStart, e.g. a start of 1000 and a current time
            // of 4500 give 3500.
            return new Date().getTime() - expendTimeStart;
        }

        @Override
        public void onConfigBack(BaseResponse response) {
            try {
                // A missing key or non-numeric text throws and the empty catch below leaves the
                // layout as it is; an empty value is skipped by the check that follows.
                String configValueStr = new JSONObject(response.toJson()).getString("configValue");
                if (!TextUtils.isEmpty(configValueStr)) {
                    Integer configValue = Integer.valueOf(configValueStr);
                    // Only a changed value does work: the preview frame's top margin is reset, the
                    // SDK is set to rescan, and the value is cached so the next onCreate starts
                    // with it.
                    if (configValue != cameraConfig) {
                        cameraConfig = configValue;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        layoutParams.topMargin = 0;
                        previewFrame.setLayoutParams(layoutParams);
                        // an open camera is closed and opened again
                        if (camera != null) {
                            closeCamera();
                            initCamera(surfaceView.getHolder());
                        }
                        rescan();
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(configValue));
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Camera lifetime follows the surface: the camera is opened once the surface exists and closed
     * when it is destroyed.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            initCamera(holder);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Ignore
        }
    };
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] previewData, Camera camera) {
            // Frames are dropped while startDetect is false or while a blocking dialog has set
            // detectTimeout; exceptions are caught so a failing frame does not propagate out of
            // the camera callback.
            if (startDetect && !detectTimeout) {
                try {
                    onPreviewBack(previewData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    boolean hasFront = false;
    boolean hasBack = false;
    /**
     * Receives main-thread updates from mHandler: EdgeUpdate feeds the overlay that draws card
     * edges, and CardDetected vibrates and records which sides have image files.
     */
    ScanCallBack scanCallBack = new ScanCallBack() {
        @Override
        public void onEdgeUpdate(DetectionInfo info) {
            info.detected();
            lastDetectionInfo = info;
            mOverlay.setDetectionInfo(info);
        }

        @Override
        public void onCardDetected(DetectionInfo info) {
            try {
                Vibrator vibrator = (Vibrator) mHost.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            } catch (Exception e) {

            }
            // hasFront and hasBack each flip only once, so a side's file is decoded only on its
            // first detection while the vibration repeats every time.
            if (!hasFront && info.isHasFront) {
                BitmapFactory.decodeFile(info.frontImagePath);
                hasFront = true;
            }
            if (!hasBack && info.isHasBack) {
                BitmapFactory.decodeFile(info.backImagePath);
                hasBack = true;
            }

        }

        @Override
        public void onFirstFrame(int i) {

        }
    };

    /**
     * Counts and stores each accepted frame and leaves the slow detection to the thread in run, so
     * the camera callback returns quickly.
     */
    private void onPreviewBack(byte[] previewData) {
        frameIndex++;
        // The first accepted frame fixes mFrameOrientation at 1 and reports it once through
        // onFirstFrame.
        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;
            mFrameOrientation = 1;
            if (scanCallBack != null) {
                scanCallBack.onFirstFrame(mFrameOrientation);
            }
        }
        // The lock keeps run from reading a frame that is only partly copied.
        synchronized (threadLock) {
            if (dataBuffer == null) {
                dataBuffer = new byte[previewData.length];
            }
            System.arraycopy(previewData, 0, dataBuffer, 0, previewData.length);
        }
    }


    /**
     * 检测线程：对最新的预览帧做卡片检测，并按检测结果发送提示或触发对焦。
     */
    @Override
    public void run() {
        while (isRunning) {
            // No new frame since the last pass, or no frame yet, so the loop polls again after 10
            // ms; this also lets the thread start in onCreate before the camera and mHandler
            // exist.
            if (threadIndex >= frameIndex || dataBuffer == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            long now = System.currentTimeMillis();
            LLog.i(TAG, "onPreview: 帧间隔=" + (now - timeBefore) + "ms");
            timeBefore = now;
            // Taking frameIndex here means frames that arrived during the previous detection are
            // skipped and only the newest buffer is processed.
            threadIndex = frameIndex;
            synchronized (threadLock) {
                // onDestroy clears the SDK and the handler under this same lock, so seeing either
                // one null ends the thread instead of looping.
                if (mSdk == null) {
                    return;
                }
                // dInfo goes into cardDet and its edge, light and focus fields are read right
                // after, all under the same lock.
                boolean cardDet = mSdk.cardDet(dataBuffer, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                if (mHandler == null) {
                    return;
                }
                if (scanCallBack != null) {
                    // An edge update is posted for every processed frame; the main thread reads
                    // dInfo when it handles the message.
                    mHandler.sendEmptyMessage(EdgeUpdate);
                }
                if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {
                    // Number of sides with an edge found, 1 to 4 inside this branch, logged for
                    // each frame that has at least one.
                    int count = (dInfo.topEdge ? 1 : 0) + (dInfo.bottomEdge ? 1 : 0) + (dInfo.rightEdge ? 1 : 0) + (dInfo.leftEdge ? 1 : 0);
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", count + ""), true, isScanningFront);
                }

                if (dInfo.detected()) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("allEdge", LogEnum.LogLevel.I, "msg", "allEdge"), true, isScanningFront);
                    LogEngine.submitOcr();
                    // Tip gap: 3000 ms before the first tip and TIP_SLIP_TIME (4500 ms) after it.
                    // With tipsTime at 10000 and later tips, a frame at 14000 sends nothing and a
                    // frame at 14500 sends the next one.
                    long tempTips = isFirstTips ? 3000 : TIP_SLIP_TIME;
                    // lightType 1 sends no tip. lightType -1 or a focus need posts ImageToDark,
                    // but only when tipsTime is already set and the gap has passed, so the first
                    // such frame just starts the clock. Otherwise a false cardDet result posts
                    // InvalidCard at once when tipsTime is 0, and after that at most once per gap.
                    if (dInfo.lightType != 1) {
                        if (dInfo.lightType == -1 || dInfo.isNeedFocus) {
                            if (tipsTime != 0 && (System.currentTimeMillis() - tipsTime >= tempTips)) {
                                isFirstTips = false;
                                tipsTime = System.currentTimeMillis();
                                mHandler.sendEmptyMessage(ImageToDark);
                            } else {
                                if (tipsTime == 0) {
                                    tipsTime = System.currentTimeMillis();
                                }
                            }
                        } else {
                            if (!cardDet) {
                                if (tipsTime == 0 || (System.currentTimeMillis() - tipsTime >= tempTips)) {
                                    isFirstTips = false;
                                    tipsTime = System.currentTimeMillis();
                                    mHandler.sendEmptyMessage(InvalidCard);
                                } else {
                                    if (tipsTime == 0) {
                                        tipsTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    }
                }
                // Focus requests are throttled inside triggerAutoFocus, so it can be called on
                // every frame that reports a focus need.
                if (dInfo.isNeedFocus) {
                    triggerAutoFocus(false);
                }
            }
        }
    }

    /**
     * Called from the detection thread. It returns false without touching the camera when there is
     * none, when no autofocus has completed yet, or when the last start was 2000 ms ago or less; a
     * start at 5000 blocks calls through 7000. Otherwise it restarts focus on focusRect in
     * FOCUS_MODE_AUTO, replacing the continuous mode set in openCamera, and returns true even if a
     * camera call threw.
     */
    public boolean triggerAutoFocus(boolean force) {
        if (camera == null) {
            return false;
        }
        LLog.i(TAG, "triggerAutoFocus: ");
        long now = System.currentTimeMillis();
        // focusCompleted is only set by mAutoFocusCallback, so nothing here runs until an
        // autofocus from elsewhere (for example MSG_AUTO_FOCUS) has called back.
        if (!(focusCompleted && now - focusStartedAt > 2000)) {
            return false;
        }
        try {
            LLog.i(TAG, "triggerAutoFocus: do======");
            focusStartedAt = now;
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            int focusAreaSize = 50;
            int cx = mPreviewWidth / 2;
            int cy = mPreviewHeight / 2;
            int top = cy - focusAreaSize;
            int left = cx - focusAreaSize;

            // Camera focus areas use driver coordinates from -1000 to 1000, hence the clamping.
            // Only focusRect is handed to the camera below; this rect is not.
            Rect rect = new Rect(clamp(left, -1000, 1000), clamp(top, -1000, 1000), clamp(cx + focusAreaSize, -1000, 1000), clamp(cy + focusAreaSize, -1000, 1000));
            // Built once and then reused. It is centred horizontally on cardCenterX, which
            // setCameraParameter computes, with a fixed band from -100 to 100 on the other axis;
            // cardCenterX=200 gives left 100 and right 300.
            if (focusRect == null) {
                focusRect = new Rect();
                focusRect.left = clamp(cardCenterX - 100, -1000, 1000);
                focusRect.top = clamp(-100, -1000, 1000);
                focusRect.right = clamp(cardCenterX + 100, -1000, 1000);
                focusRect.bottom = clamp(100, -1000, 1000);
            }
            if (params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                // A single area with weight 800, set only when the driver reports support for at
                // least one focus area.
                focusAreas.add(new Camera.Area(focusRect, 800));
                params.setFocusAreas(focusAreas);
            }
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);
            // Completion lands in mAutoFocusCallback, which records focusCompletedAt and
            // focusCompleted for the next call.
            camera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    int cardCenterY = 0;
    /**
     * Card centre on the camera's -1000 to 1000 focus axis, set by setCameraParameter and read
     * when focusRect is first built.
     */
    int cardCenterX;
    /**
     * Built on the first triggerAutoFocus that gets past the throttle and then kept, so a later
     * change of cardCenterX does not move it.
     */
    private Rect focusRect;

    /**
     * The component goes into the arguments bundle under "component", which onCreate reads back;
     * arguments are kept when the framework recreates the fragment.
     */
    public static OcrFragment newInstance(OCRComponent component) {
        OcrFragment fragment = new OcrFragment();
        Bundle args = new Bundle();
        args.putParcelable("component", component);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOcrComponent = getArguments().getParcelable("component");
        mPresenter = new OcrPresenter(mPresenterView, mHost, mOcrComponent);
        // The stored value defaults to the current -1 as text, so a first run parses "-1".
        cameraConfig = Integer.valueOf(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig)));
        mPresenter.loadConfig();
        initSdk();
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findView has to run before initLayout, which reads the views it binds.
        View view = inflater.inflate(R.layout.super_fragment_idcard, container, false);
        findView(view);
        initLayout();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume so the photo button can open the camera activity again after
        // returning from it.
        opCamera = false;
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so messages posted by the detection thread and the SDK listener are handled
        // where views may be changed.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted after the camera opens, after the switch to the back side and after
                    // returning from the camera activity; a closed camera is skipped and failures
                    // are swallowed.
                    case MSG_AUTO_FOCUS:
                        if (camera != null)
                            try {
                                camera.autoFocus(mAutoFocusCallback);
                            } catch (Exception e) {

                            }
                        break;
                    case ImageToDark:
                        // The dark-image tip is dropped if a side was captured after the detection
                        // thread posted it.
                        if (startDetect) {
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        }
                        break;
                    case ImageToBright:
                        Log.e(TAG, "ImageTo:图片过亮");
                        break;
                    case InvalidCard:
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_id_scan_front));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_id_scan_back));
                        }
                        break;
                    case CardDetected:
                        scanCallBack.onCardDetected(dInfo);
                        break;
                    case EdgeUpdate:
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;
                    // Front captured: the agree area is hidden, the front image floats into its
                    // slot, and both the card and face images go to the presenter; isManual false
                    // tags later logs as automatic.
                    case OCR_FRONT:
                        hideAgreeLayout();
                        showFloatFront();
                        isManual = false;
                        mPresenter.uploadFront(dInfo.frontBitmap, dInfo.frontFaceBitmap);
                        break;
                    // Back captured: showFloatBackPare also sets isScanningFront to false before
                    // the upload starts.
                    case OCR_BACK:
                        showFloatBackPare();
                        isManual = false;
                        mPresenter.uploadBack(bmBack);
                        break;
                }
            }
        };
    }

    /**
     * Counts openCamera calls that reached the permission step; the first request also asks for
     * phone state and later ones do not.
     */
    private int permissionTimes = 0;

    /**
     * Runs from onCreate: releases any SDK left by another instance, records the display rotation
     * used by openCamera and setCameraParameter, and sets isRunning before starting the thread so
     * its loop does not exit at once.
     */
    private void initSdk() {
        if (mSdk != null) {
            mSdk.release();
            mSdk = null;
        }
        rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        mSdk = new OCR();
        dInfo = new DetectionInfo();
        isRunning = true;
        Thread t = new Thread(this);
        t.start();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Binds the views used throughout, wires the photo button to photoBtnClick and passes the root
     * view to showAgree.
     */
    private void findView(View v) {
        previewFrame = (FrameLayout) v.findViewById(R.id.preview);
        tvFrontAndBackTips = (TextView) v.findViewById(R.id.tv_front_back_tips);
        tvTakeCardTips = (TextView) v.findViewById(R.id.tv_take_card_tips);
        vFront = v.findViewById(R.id.v_front);
        vBack = v.findViewById(R.id.v_back);
        ivFront = (ImageView) v.findViewById(R.id.iv_front);
        vTips = v.findViewById(R.id.v_tips);
        vDetecting = v.findViewById(R.id.v_detecting);
        vBottom = v.findViewById(R.id.v_bottom);
        vFloat = v.findViewById(R.id.v_float);
        tvTipLongTime = (TextView) v.findViewById(R.id.tv_tip_long_time);
        ivFloat = (ImageView) v.findViewById(R.id.iv_float);
        ivBack = (ImageView) v.findViewById(R.id.iv_back);
        vDemo = v.findViewById(R.id.tv_demo);
        photoBtn=(TextView) v.findViewById(R.id.photo_btn);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnClick(v);
            }
        });
        showAgree(v);
    }

    /**
     * Builds the preview stack in code: a SurfaceView filling previewFrame, with the overlay added
     * after it so it draws on top; the camera opens only once the surface callback registered here
     * reports the surface.
     */
    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());


        mOverlay = new OverlayView(getActivity(), null);
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);
        surfaceView.getHolder().addCallback(mSurfaceCallback);
        tvTakeCardTips.setText(getString(R.string.super_take_card, getString(R.string.super_id_card)));

        vBack.setVisibility(View.VISIBLE);

        // Components that allow manual entry get a right button opening manual card entry with the
        // presenter's current ID response; others get an empty button with no listener.
        if (mOcrComponent.isHandable()) {
            mHost.setRightButton(getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(mPresenter.getIdResponse());
                }
            });
        } else {
            mHost.setRightButton("", 0, null);
        }
        // Without manual OCR the photo button is hidden, and INVISIBLE keeps its space in the
        // layout.
        if (!AuthBuilder.ISMANUALOCR) {
            photoBtn.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Built fresh by onWaiting(true) and posted with a 15000 ms delay; if no response removes it
     * first, it clears the wait start, cancels the upload and offers rescan or exit, and it does
     * nothing once mHost is null.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    mPresenter.setWaitStart(0L);
                    mPresenter.cancelUpload();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                }
            }
        };
    }


    /**
     * isRunning is cleared and the SDK released before the handler is nulled, both under
     * threadLock, where the detection thread checks mSdk and mHandler and returns on either being
     * null.
     */
    @Override
    public void onDestroy() {
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), isScanningFront);
        LogEngine.submitOcr();
        isRunning = false;
        synchronized (threadLock) {
            if (mSdk != null) {
                mSdk.setOcrDetListener(null);
                mSdk.release();
                mSdk = null;
            }
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // The presenter is released only after the thread and the handler have been shut down.
        mPresenter.release();
        super.onDestroy();
    }

    /**
     * Not cancelable, so one button must be chosen: rescan restores the tip views, turns the slot
     * back and restarts the current side, while the other finishes the host; the dialog is kept in
     * timeoutDialog for hideLongTimeDialog.
     */
    private void showLongTimeDialog(String title) {
        if (mHost == null) {
            return;
        }
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);

        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setPositiveButton(getStringSafely(R.string.super_rescan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                vDetecting.setVisibility(View.INVISIBLE);
                vTips.setVisibility(View.VISIBLE);
                resetImageView();
                rescan();
            }
        });
        builder.setNegativeButton(getStringSafely(R.string.super_do_next_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mHost.finish();
            }
        });
        timeoutDialog = builder.show();
    }

    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * Shows the captured front full size in the float layer, then posts the animation so it runs
     * after layout, when the view sizes it reads are known.
     */
    private void showFloatFront() {
        vFloat.setVisibility(View.VISIBLE);
        ivFloat.setImageBitmap(bmFront);
        tvTipLongTime.setVisibility(View.GONE);
        vFloat.post(new Runnable() {
            @Override
            public void run() {
                showFrontAnimator(ivFront);
            }
        });
    }

    /**
     * Shrinks vFloat onto the front slot. scale is slot height over float height, e.g. 200/800 =
     * 0.25. Scaling is about the view centre, so the left edge moves in by width*(1-scale)/2, 225
     * for a width of 600, which translateX subtracts to line the left edges up. translateY is half
     * the summed heights in integer division, e.g. (801+200)/2 = 500.
     */
    private void showFrontAnimator(final ImageView imageView) {
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        float translateX = vFront.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1 - scale) / 2;
        float translateY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(translateX).translationY(translateY).scaleX(scale).scaleY(scale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the slot shows the image, and the float is hidden with its scale and
                // translation reset so it can be reused for the back side.
                super.onAnimationEnd(animation);
                imageView.setImageBitmap(bmFront);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1f);
                vFloat.setScaleY(1f);
                vFloat.setTranslationX(0);
                vFloat.setTranslationY(0);
                if (getActivity() != null) {
                    // Skipped once the fragment has no activity; otherwise the presenter's elapsed
                    // time starts here and a reset requested during the animation runs now.
                    expendTimeStart = new Date().getTime();
                    if (needResetImg) {
                        resetImageView();
                    }
                }
            }
        });
        animator.start();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Final step after a successful back upload: hides the tip, drops every pending handler
     * message and runnable including the long-wait timer, and tells the presenter to finish.
     */
    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mPresenter.finish();
    }


    /**
     * Restarts the SDK on the current side (0 front, 1 back) and sets tipsTime to now with
     * isFirstTips false, so the next tip waits the full TIP_SLIP_TIME; startDetect is left for
     * callers or resetImageAnimation to set.
     */
    private void rescan() {
        isFirstTips = false;
        tipsTime = System.currentTimeMillis();
        mSdk.setType(isScanningFront ? 0 : 1);
    }

    /**
     * Non-cancelable notice whose only button finishes the host.
     */
    private void showExitDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHost.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Blocks new frames by setting detectTimeout before the dialog shows. On OK the presenter's
     * back failure count decides: at 3 detection resumes on the same side, at 5 the host finishes,
     * and any other count only dismisses the dialog.
     */
    private void showTipsDialog(String title) {
        if (!isAdded())
            return;
        detectTimeout = true;//出现超时状况，timeout开关抛出true。拦截后续识别动作。
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mPresenter.getBackFailTimes() == 3) {
                    detectTimeout = false;//重扫开关设置为false
                    dialog.cancel();

                    vDetecting.setVisibility(View.INVISIBLE);
                    vTips.setVisibility(View.VISIBLE);
                    rescan();
                } else {
                    if (mPresenter.getBackFailTimes() == 5) {
                        mHost.finish();
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the camera, sizes the preview and schedules the first autofocus 1500 ms later. When
     * openCamera returns early for permissions on a first open, cameraSize is still null so
     * setCameraParameter does nothing, the handler skips focus on the null camera, and
     * onPermissionSucceed calls this again. A first failure shows the permission dialog; a second
     * shows a toast and reports an authority error to the host.
     */
    void initCamera(SurfaceHolder holder) {
        try {
            openCamera(holder);
            setCameraParameter(rotation);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception e) {
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                Toast.makeText(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT).show();
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
            }
        }
    }


    /**
     * 打开摄像头
     */
    void openCamera(SurfaceHolder surfaceHolder) throws Exception {
        // A true result from requestPermission ends the call without opening a camera; only the
        // first request includes READ_PHONE_STATE.
        if (permissionTimes == 0) {
            permissionTimes++;
            if (PermissionTool.requestPermission(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        } else {
            if (PermissionTool.requestPermission(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        }

        // An open camera is kept as it is; closeCamera must run first for the camera to be
        // reopened.
        if (camera != null)
            return;

        surfaceHolder.setKeepScreenOn(true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        camera = Utils.openCamera(false, info);
        // A null camera or a failed isHasPermission check throws, so initCamera's catch closes the
        // camera and reports the failure.
        if (camera == null || !isHasPermission(camera)) {
            throw new Exception("no camera");
        }
        camera.setPreviewDisplay(surfaceHolder);

        // Display rotation in degrees; this local shadows the cameraRotation field, which receives
        // the sensor orientation instead.
        int cameraRotation = 0;
        switch (rotation) { // 手机持握的方向
            case Surface.ROTATION_0:
                cameraRotation = 0;
                break;
            case Surface.ROTATION_90:
                cameraRotation = 90;
                break;
            case Surface.ROTATION_180:
                cameraRotation = 180;
                break;
            case Surface.ROTATION_270:
                cameraRotation = 270;
                break;
        }

        this.cameraRotation = info.orientation;

        // Sensor orientation minus display rotation, kept in 0 to 359: a sensor at 90 gives 90
        // with display 0, 0 with display 90 and 270 with display 180.
        int result = (info.orientation - cameraRotation + 360) % 360;
        camera.setDisplayOrientation(result);
        Camera.Parameters parameters = camera.getParameters();
        // Widest 4:3 preview size, picked by getPreviewSize.
        Camera.Size size = getPreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//连续对焦
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setZoom(0);
        camera.setParameters(parameters);
        // Preview size is kept for the SDK calls in run and setCameraParameter; cameraSize also
        // decides whether setCameraParameter does anything.
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        cameraSize = new Size(size.width, size.height);
        cameraOrientation = info.orientation;
        camera.setPreviewCallback(mPreviewCallback);
        parameters = camera.getParameters();
        // Bytes per pixel in integer division: a 12-bit format such as NV21 gives 1, so 1280x960
        // gives 1280*960*1*3 = 3686400 bytes.
        int bitsperpix = (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8);
        int bufferSize = size.width * size.height * bitsperpix * 3;
        byte[] callbackBuffer = new byte[bufferSize];
        camera.setParameters(parameters);
        camera.addCallbackBuffer(callbackBuffer);
        // The SDK is initialised and its listener set before startPreview, so the first frames
        // already reach a ready SDK.
        onInitCamera(bufferSize);
        camera.startPreview();
    }

    /**
     * Initialises the SDK with the activity, registers ocrDetListener and selects the side to
     * scan, 0 for front and 1 for back.
     */
    void onInitCamera(int frameBytes) {
        mSdk.init(getActivity());
        mSdk.setOcrDetListener(ocrDetListener);
        mSdk.setType(isScanningFront ? 0 : 1);
    }


    /**
     * 以竖屏为标准，像素横向屏幕，竖向自适应。保持4：3。
     */
    void setCameraParameter(int rotation) {
        // Nothing can be sized before openCamera has set cameraSize.
        if (cameraSize == null)
            return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView
                .getLayoutParams();
        // Sensor sizes are landscape, so the portrait height is width times camera width over
        // camera height: 1080 wide with 1280x960 gives 1440.
        params.height = surfaceView.getWidth() * cameraSize.width / cameraSize.height;
        surfaceView.setLayoutParams(params);
        if (mOverlay != null) {
            // setRoi receives 0, 0, the preview height and three quarters of that height; a
            // preview height of 960 gives 720.
            int h = mPreviewHeight * 3 / 4;
            mSdk.setRoi(0, 0, mPreviewHeight, h);
            // depth maps that value onto the view height and subtracts vBottom's top:
            // 720*1440/1280 = 810, and with vBottom at 700 the demo view's top margin shrinks by
            // 110.
            int depth = h * params.height / mPreviewWidth - vBottom.getTop();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vDemo.getLayoutParams();
            layoutParams.topMargin -= depth;
            vDemo.setLayoutParams(layoutParams);

            mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(),
                    surfaceView.getTop(), surfaceView.getRight(),
                    surfaceView.getBottom()));
            Rect rect = new Rect();
            // rect is filled by getFrame from the view and preview sizes and then drawn as the
            // guide.
            mSdk.getFrame(params.height, surfaceView.getWidth(), mPreviewWidth, mPreviewHeight, mFrameOrientation, rect);
            // The guide's vertical centre is mapped onto the camera's -1000 to 1000 focus axis: a
            // centre y of 360 in a 1440-high view gives 360*2000/1440 - 1000 = -500.
            cardCenterX = rect.centerY() * 2000 / params.height - 1000;
            mOverlay.setGuideAndRotation(rect, rotation);
        }

        // Preview is started again after the resize; openCamera already started it once.
        camera.startPreview();
    }

    /**
     * The camera is released in catch when a step before release throws, and set to null in
     * finally, so the fragment is still able to reopen.
     */
    void closeCamera() {
        try {
            if (camera != null) {
                // Detaches the preview callback before stopping, so no frame reaches onPreviewBack
                // after release.
                camera.autoFocus(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            camera.release();
        } finally {
            camera = null;
        }
    }

    static final int MSG_AUTO_FOCUS = 1;

    /**
     * Runs on every autofocus completion, successful or not, recording the time and completion
     * flag that triggerAutoFocus's throttle checks; after a successful focus the cycle is
     * cancelled straight away.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusCompletedAt = System.currentTimeMillis();
            focusCompleted = true;
            if (success) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sorts the supported sizes widest first and returns the first exact 4:3 one (width*3 ==
     * height*4): 1920x1080 fails with 5760 against 4320, while 1280x960 passes. Returns null when
     * no size is 4:3.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size retSize;
        Collections.sort(supportedPreviewSizes,
                new Comparator<Camera.Size>() {

                    @Override
                    public int compare(Camera.Size o1, Camera.Size o2) {
                        return o2.width - o1.width;
                    }
                });
        retSize = null;
        for (Camera.Size s : supportedPreviewSizes) {
            if (s.width * 3 == s.height * 4) {
                retSize = s;
                break;
            }
        }
        return retSize;
    }

    /**
     * Posting through the text view runs the update on the UI thread; the tip appears after 1 ms
     * and is hidden 1500 ms later.
     */
    private void showTipMessage(final String msg) {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipLongTime.setText(msg);
                tvTipLongTime.setVisibility(View.VISIBLE);
                tvTipLongTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTipLongTime.setVisibility(View.GONE);
                    }
                }, 1500);
            }
        }, 1);
    }

    /**
     * Scheduled by switchBackCard: after 10000 ms, unless isScanningFront is true or a tip is
     * already showing, the long-time tip is shown for 3000 ms.
     */
    private void showTipLongTimeBack() {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanningFront || tvTipLongTime.isShown())
                    return;
                tvTipLongTime.setText(R.string.super_tip_long_time);
                tvTipLongTime.setVisibility(View.VISIBLE);
                tvTipLongTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTipLongTime.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        }, 10000);
    }

    private void showTipFlip() {
        tvFrontAndBackTips.setText(getStringSafely(R.string.super_take_back));
    }

    /**
     * Main-thread hooks for edge updates, detected cards and the first frame; scanCallBack is the
     * implementation used here.
     */
    public interface ScanCallBack {
        void onEdgeUpdate(DetectionInfo dInfo);

        void onCardDetected(DetectionInfo dInfo);

        void onFirstFrame(int mFrameOrientation);
    }

    @Override
    public void onPermissionSucceed() {
        // Retries the whole camera setup once permissions are granted.
        initCamera(surfaceView.getHolder());
    }

    /**
     * Plays VIBRATE_PATTERN once; any failure, such as a null activity after detaching, is
     * swallowed.
     */
    private void vibratePhone() {
        try {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        } catch (Exception e) {

        }
    }

    /**
     * Views drop their bitmaps before the bitmaps are recycled, so nothing draws a recycled
     * bitmap, and each reference is nulled so it is not recycled twice.
     */
    @Override
    public void onDestroyView() {
        ivFront.setImageBitmap(null);
        ivFloat.setImageBitmap(null);
        ivBack.setImageBitmap(null);
        if (dInfo != null) {
            if (dInfo.frontBitmap != null) {
                dInfo.frontBitmap.recycle();
                dInfo.frontBitmap = null;
            }
            if (dInfo.backBitmap != null) {
                dInfo.backBitmap.recycle();
                dInfo.backBitmap = null;
            }
            if (dInfo.frontFaceBitmap != null) {
                dInfo.frontFaceBitmap.recycle();
                dInfo.frontFaceBitmap = null;
            }
        }
        if (bmFront != null) {
            bmFront.recycle();
            bmFront = null;
        }
        if (bmBack != null) {
            bmBack.recycle();
            bmBack = null;
        }
        super.onDestroyView();
    }

    /**
     * Agreeing shows the side-specific instruction and the preview; withdrawing shows the no-agree
     * text, hides the preview and gives the overlay an empty DetectionInfo so old edges are no
     * longer drawn.
     */
    @Override
    public void agreeChanged(boolean isAgreed) {
        if (isAgreed) {
            opCamera = false;
            tvTakeCardTips.setVisibility(View.VISIBLE);
            if (isScanningFront) {
                tvFrontAndBackTips.setText(R.string.super_take_front);
            } else {
                showTipFlip();
            }
            surfaceView.setVisibility(View.VISIBLE);
        } else {
            tvTakeCardTips.setVisibility(View.GONE);
            tvFrontAndBackTips.setText(R.string.super_no_agree);
            if (dInfo != null) {
                dInfo = new DetectionInfo();
                mOverlay.setDetectionInfo(dInfo);
            }
            surfaceView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Turns the current side's slot back to its placeholder; while a flip is already running it
     * only sets needResetImg, which makes that flip end with rescan.
     */
    private void resetImageView() {
        if (resetingImg) {
            needResetImg = true;
            return;
        }
        ImageView imageView;
        int imageResID = 0;
        if (isScanningFront) {
            imageView = ivFront;
            imageResID = R.drawable.super_ic_identity_front;
        } else {
            imageView = ivBack;
            imageResID = R.drawable.super_ic_identity_back;
        }
        resetImageAnimation(imageView, imageResID, null, null);
    }

    /**
     * Two 300 ms Rotate3dAnimation steps around the view centre: 0 to 90, then the image is
     * swapped and 270 to 360 completes the turn. The end re-enables detection and, if needResetImg
     * was set before or during the flip, clears it and rescans.
     */
    private void resetImageAnimation(final ImageView imageView, final int imageResID, final View viewFirst, final View viewLast) {
        final float centerX = imageView.getWidth() / 2.0f;
        final float centerY = imageView.getHeight() / 2f;
        resetingImg = true;
        Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90,
                centerX, centerY, 0,
                Rotate3dAnimation.ROTATE_Y_AXIS, false);
        rotation.setDuration(300);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                imageView.setImageResource(imageResID);
                Rotate3dAnimation secondRotate = new Rotate3dAnimation(270, 360,
                        centerX, centerY, 0,
                        Rotate3dAnimation.ROTATE_Y_AXIS, true);
                secondRotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resetingImg = false;
                        // Frames are accepted again only from here, once the slot shows its
                        // placeholder.
                        startDetect = true;
                        if (needResetImg) {
                            needResetImg = false;
                            rescan();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                secondRotate.setDuration(300);
                imageView.startAnimation(secondRotate);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(rotation);
    }

    /**
     * Same shrink as showFrontAnimator but lined up with the back slot; translateY still uses
     * vFront's height, and expendTimeStart is not restarted.
     */
    private void showBackAnimator(final ImageView imageView) {
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        float translateX = vBack.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1 - scale) / 2;
        float translateY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(translateX).translationY(translateY).scaleX(scale).scaleY(scale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imageView.setImageBitmap(bmBack);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1f);
                vFloat.setScaleY(1f);
                vFloat.setTranslationX(0);
                vFloat.setTranslationY(0);
                if (getActivity() != null && needResetImg) {
                    resetImageView();
                }
            }
        });
        animator.start();
    }

    /**
     * Called after a successful front upload. isScanningFront is cleared before rescan so the SDK
     * switches to type 1; then the long-time tip is scheduled, the instruction changes, autofocus
     * runs 1000 ms later, and the front log batch is submitted before the back one starts.
     */
    private void switchBackCard() {
        isScanningFront = false;
        startDetect = true;
        rescan();
        showTipLongTimeBack();
        showTipFlip();
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.submitOcr();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Back counterpart of showFloatFront: the float shows bmBack and the animation is posted until
     * after layout.
     */
    private void showFloatBackPare() {
        ivFloat.setImageBitmap(bmBack);
        vFloat.setVisibility(View.VISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        isScanningFront = false;
        vFloat.post(new Runnable() {
            @Override
            public void run() {
                showBackAnimator(ivBack);
            }
        });
    }


    /**
     * Two-state button keyed by its tag: any tag other than "camera", including none, which
     * becomes "null", switches it into camera mode with the camera icon. In camera mode it opens
     * the photo activity only while detection is running, no opening is in progress, and the agree
     * box is visible and ticked.
     */
    private void photoBtnClick(View v) {

        if ((photoBtn.getTag() + "").equals("camera")) {
            if(!startDetect||opCamera)return;
            // opCamera is set before the agree check, so an unticked box leaves it set until
            // onResume or agreeChanged clears it.
            opCamera = true;
            CheckBox agree = (CheckBox) getView().findViewById(R.id.check_box_agree);
            if (agree != null && agree.getVisibility() == View.VISIBLE && agree.isChecked()) {
                // The camera is released so the photo activity can open it; request code 99 is the
                // one onActivityResult handles.
                closeCamera();
                Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
                intent.putExtra("isFront", isScanningFront);
                startActivityForResult(intent, 99);
            } else {
                Toast.makeText(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT).show();
            }
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.super_camera);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            photoBtn.setCompoundDrawables(drawable, null, null, null);
            photoBtn.setTag("camera");
            photoBtn.setText("点击相机进行拍照");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 99 is processed; for every result, autofocus is
        // requested 1000 ms later and the manual log batch is submitted.
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                byte[] pic = data.getByteArrayExtra("bytes");
                picFront(pic);
            }
        }
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.submitManual();
    }

    private boolean isManual = false;


    /**
     * Uploads a picture from the photo activity in place of a detected one, with detection stopped
     * and isManual set so logs are tagged manual. For the front it sends the whole picture plus a
     * face image, falling back to the whole picture when no face is found or the crop fails a
     * second face search. For the back the previous bmBack is recycled and replaced by the
     * picture. Failures, including a null byte array, are only printed.
     */
    private void picFront(byte[] pic) {
        try {
            Bitmap manualBitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            startDetect = false;
            isManual = true;
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"), LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);
            if (isScanningFront) {
                // A second decode, so the slot image is a separate bitmap from the one uploaded.
                bmFront = BitmapFactory.decodeByteArray(pic, 0, pic.length);
                FaceUtil.init(getActivity());
                Bitmap head = FaceUtil.findFaceInBitmap1(manualBitmap);
                if (head == null) {
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead"), 0);
                    head = manualBitmap;
                } else if (FaceUtil.findFaceInBitmap1(head) == null) {
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);
                    head = manualBitmap;
                }
                hideAgreeLayout();
                ivFront.setImageBitmap(bmFront);
                tvTipLongTime.setVisibility(View.GONE);
                mPresenter.uploadFront(manualBitmap, head);
            } else {
                if (bmBack != null && !bmBack.isRecycled()) {
                    bmBack.recycle();
                }
                bmBack = manualBitmap;
                ivBack.setImageBitmap(bmBack);
                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                mPresenter.uploadBack(manualBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits x to the range min..max: clamp(1200, -1000, 1000) gives 1000 and clamp(-50, -1000,
     * 1000) stays -50.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}
