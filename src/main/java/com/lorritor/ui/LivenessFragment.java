/*
 * Runs a camera liveness check: after the user agrees and taps start, a three-second countdown
 * runs, then a short list of face actions (blink, smile, turn left or right, shake) is prompted
 * one at a time with text, an icon and a sound. The preview callback copies each camera frame into
 * one shared buffer under the static lock. A background worker polls that buffer, runs the shared
 * FaceAr detector on it, gathers a sharp face image and watches for timeouts, a lost face and
 * passed actions, and posts each event to a main-thread Handler. The Handler advances the step
 * state through onEndLiving: a pass moves to the next action, and a failure redraws the action
 * list and restarts, or exits once a counter reaches its limit. Each passed action's frame is
 * uploaded as it completes; after the last one, the best image is uploaded and the action history
 * is submitted, and the result goes back to the host activity.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.net.NetworkApi;
import com.lorritor.net.TaskManager;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingComponent;
import com.lorritor.module.Action;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.SuperBean;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.BitmapUtil;
import com.lorritor.util.DebugLog;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.FVSdk;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Size;
import com.google.gson.Gson;
import com.lianlian.face.FaceAr;
import com.lianlian.face.FaceInfo;
import com.lianlian.face.ImageUtil;
import com.lianlian.face.LLBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * run() is the detection worker body, started on its own thread by startDetThread; it shares the
 * frame buffer, faceInfo and the step flags with the main thread.
 */
public class LivenessFragment extends BaseFragment implements Runnable {
    private static final String FLAG_USER_CHECK = "1";
    private static final String FLAG_USER_UN_CHECK = "0";
    private static final String NAME_FACE_CHECK = "0";
    private static final String NAME_CHECK = "1";
    private static final String FACE_CHECK = "2";

    /**
     * The four counters are static, so every instance shares them; the start tap resets them, a
     * passed action resets faceOutTimes and timeOutTimes, and onEndLiving compares them with the
     * max values to decide whether to exit.
     */
    public static int maxFaceOutTimes = 5;
    public static int maxTimeOutTimes = 5;
    public static int faceOutTimes = 0;
    public static int timeOutTimes = 0;
    /**
     * Compared with failTimes, which FACE_ERROR increments once per failed attempt.
     */
    public static int maxFailTimes = AuthBuilder.MAX_FAIL_TIMES;

    private String flagOper;
    private String idName;
    private String idNo;

    private TextView tvLongTimeTip;

    View tvStart;
    TextView tv_tip_start;
    private TextView tvTimer;
    private TextView tv_agree;
    private TextView[] mSteps;
    private TextView tvTip;
    private ImageView ivTip;
    private ImageView ivMask;
    private View vTip;
    private View vTipFocus;
    /**
     * Set only when the countdown ends; until then preview frames are dropped and the detector is
     * called with analyze false.
     */
    boolean isStart = false;
    /**
     * When set, the next preview frame clears it together with isCollect before handing the frame
     * on.
     */
    boolean isRestart = false;
    /**
     * Index of the current action, shared by livingTypeArray, poses, mSteps and the faceByteList
     * keys.
     */
    private int mPosition = 0;
    /**
     * The first frame after start only sets this to now plus 3000 ms and is dropped; later frames
     * just check that it is non-zero.
     */
    private long nextTime = 0;
    private int mLiveTimes = 0;
    /**
     * Each finished action is recorded here and serialized by superReal as action_history.
     */
    private ArrayList<Action> mActions = new ArrayList<>();
    /**
     * Gets the ordinal of every action that is prompted, including repeats after a restart.
     */
    private StringBuilder mAction = new StringBuilder();
    /**
     * Comma-separated durations in ms from each prompt to its end, e.g. "3200,4100".
     */
    private StringBuilder mActionTime = new StringBuilder();
    private String mPhoto;
    /**
     * Once true, surfaceCreated no longer reopens the camera and onEndLiving ignores further
     * failures.
     */
    private boolean isLiveSucceed = false;
    /**
     * True until the first showTip; FACE_BEST starts the first action only while it is still true.
     */
    private boolean isFirst = true;
    private boolean isCameraOpen = false;
    /**
     * While true, every preview frame is dropped.
     */
    private boolean isTimeChanged = false;
    boolean isCollect = false;
    //动作照片
    private JSONObject jsonBitmap = new JSONObject();
    private TextView btnAuthPass;

    private LivingComponent mLivingComponent;
    private SoundPool mSoundPool;

    private int mStartId;
    private int mLastStepId;
    private int mTurnLeftId;
    private int mTurnRightId;
    private int mTurnLeftAndRightId;
    private int mRestartId;
    private int mLastSoundId;
    private int mLastStreamId;
    private int mSmileId;
    private int mWinkId;
    private int mPassId;
    private int mGoodJobId;
    /**
     * 11 means no long-time hint is pending, 10 means the hint is showing, and any other value is
     * the ordinal of the action now prompted.
     */
    private int mLiveType = 11;
    /**
     * Set when an action is prompted; onEndLiving and showLongTimeTip measure from it.
     */
    private long mTimeLiveBegin;
    /**
     * Set by the start tap; superReal reports whole seconds since then as expend_time.
     */
    private long mLiveBegin;
    /**
     * Reset by initSdk and by the start tap, so the limit counts failures per attempt session.
     */
    private int failTimes = 0;

    /**
     * The first camera failure shows the permission dialog; any later failure returns to the host.
     */
    private boolean firstCameraFail = true;

    private SurfaceView surfaceView;
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private ArrayList<FVSdk.FVLivingType> livingTypeArray;
    /**
     * Keeps the start sound to one play per fragment instance, even though onResume runs again.
     */
    private boolean mIsStarted;
    private Size previewSize;
    private byte[] saveActionImageBuffer;

    /**
     * Set only after the camera opens without error; superReal sends the ms since then as
     * sdk_expend_time.
     */
    public long expendTimeStart = 0;

    /**
     * The camera lives exactly as long as the preview surface: it opens when the surface appears,
     * unless the check has already passed, and is released when the surface goes away.
     */
    SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (isLiveSucceed) {
                return;
            }
            holder.setKeepScreenOn(true);
            openCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }
    };
    /**
     * True between onResume and onPause; FACE_GET_FAIL shows its toast only while it is true.
     */
    boolean isActionActive = true;
    /**
     * Ring buffer of the last 20 preview intervals; the average always divides by 20, so until 20
     * frames have arrived the unfilled zero slots pull it down.
     */
    private int[] cameraUseTime = new int[20];
    private int cameraUseTimeIndex = 0;
    private long cameraTimeBefore;

    private final String TAG = "livenessFragment";
    private LLBitmap bestBitmap = null;
    private FaceInfo faceInfo;
    private int frameIndex = 0;
    private int threadIndex = 0;
    private int sendMessageFrame = 0;

    /**
     * The same object as the static syncObject, so copying a frame, running faceDet and releaseSdk
     * all exclude one another.
     */
    private final Object lockObject = syncObject;

    /**
     * Set once a timeout fires, so only one FACE_TIMEOUT is sent per attempt; FACE_START clears
     * it.
     */
    private boolean isActionTimeout = false;
    /**
     * Start of the 10 s window for the current action; it restarts when the countdown ends, an
     * action is prompted or passes, or a sharper best image is found.
     */
    private long actionStartTime;
    /**
     * Start of the 5 s window for collecting sharp first images; 0 means the window is not
     * running.
     */
    private long actionFaceStartTime;
    private long TIME_OUT = 10000;

    /**
     * Ring buffer of worker iteration intervals, averaged over 20 into faceInfo.frameTime in the
     * same way as cameraUseTime.
     */
    private int[] useTime = new int[20];
    private int useTimeIndex = 0;
    private long timeBefore;
    /**
     * True from FACE_START until FACE_ERROR; the worker judges actions and timeouts only while it
     * is set.
     */
    private boolean isDetecting = false;

    /**
     * Counts frames that passed the sharpness check; action analysis waits until it reaches
     * CHECK_FIRST_IMAGE_COUNT, and FACE_ERROR sets it back to 0.
     */
    private int hasFirstImage = 0;
    private int CHECK_FIRST_IMAGE_COUNT = 5;

    /**
     * Loop flag for the worker; startDetThread sets it before starting the thread, and the last
     * pass or onDestroy clears it.
     */
    private boolean isRunning = false;
    /**
     * Set when a timeout or lost face is detected, so that neither action judging nor onLoseFace
     * acts again until FACE_START clears it.
     */
    private boolean isRestarting = false;

    /**
     * focusOnRect runs only while useCamera is true, at most once per 1500 ms after
     * beforeAutoFocusTime, and never while isCameraRelease is true.
     */
    protected boolean useCamera = true;
    long beforeAutoFocusTime = 0;
    long beforeSizeChangeTime = 0;
    int sizeChangeIndex = 1;
    private boolean isCameraRelease = false;

    /**
     * Stores the component in the arguments Bundle; onCreateView reads it back and falls back to a
     * default LivingComponent if it is missing.
     */
    public static LivenessFragment newInstance(LivingComponent component) {
        LivenessFragment fragment = new LivenessFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", component);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_live, container, false);
        mLivingComponent = getArguments().getParcelable("component");
        if (mLivingComponent == null) {
            mLivingComponent = new LivingComponent();
        }
        initLayout(view);
        return view;
    }

    /**
     * Binds the views, sets the start tap that begins the countdown, registers the surface
     * callback and installs the host's voice toggle.
     */
    private void initLayout(View view) {
        tvStart = view.findViewById(R.id.tv_start);
        final View vStart = view.findViewById(R.id.v_start);

        tv_tip_start = (TextView) view.findViewById(R.id.tv_tip_start);
        tvTimer = (TextView) view.findViewById(R.id.tv_timer);
        tv_agree = (TextView) view.findViewById(R.id.tv_agree);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //重置次数
                faceOutTimes = 0;
                // These are the static counters, so resetting them here also resets them for any
                // other instance.
                timeOutTimes = 0;
                failTimes = 0;
                tv_tip_start.setVisibility(View.GONE);
                vStart.setVisibility(View.GONE);
                // Starts the clock for expend_time before the countdown begins.
                mLiveBegin = System.currentTimeMillis();
                showTimer(tvTimer);
            }
        });
        // There are five step views, and setCustomLivingTypes shows one per action by index, so
        // the action list must not hold more than five entries.
        mSteps = new TextView[5];
        mSteps[0] = (TextView) view.findViewById(R.id.tv_step_1);
        mSteps[1] = (TextView) view.findViewById(R.id.tv_step_2);
        mSteps[2] = (TextView) view.findViewById(R.id.tv_step_3);
        mSteps[3] = (TextView) view.findViewById(R.id.tv_step_4);
        mSteps[4] = (TextView) view.findViewById(R.id.tv_step_5);
        vTip = view.findViewById(R.id.v_tip);
        vTipFocus = view.findViewById(R.id.tv_focus);
        btnAuthPass = (TextView) view.findViewById(R.id.btn_auth_pass);
        ivTip = (ImageView) view.findViewById(R.id.iv_tip);
        ivMask = (ImageView) view.findViewById(R.id.iv_mask);
        tvTip = (TextView) view.findViewById(R.id.tv_tip);

        tvLongTimeTip = (TextView) view.findViewById(R.id.tv_tip_long);

        surfaceView = (SurfaceView) view.findViewById(R.id.surface);
        surfaceView.getHolder().addCallback(callback);
        showAgree(view);
        // The host's right button toggles voice prompts; turning them off also stops the sound now
        // playing.
        mHost.setRightButton(null, mLivingComponent.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable
                .super_voice_disable, new SuperActivity.OnRightClickListener() {
            @Override
            public void click() {
                mLivingComponent.isVoiceEnable = !mLivingComponent.isVoiceEnable;
                mHost.setRightButton(null, mLivingComponent.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable
                        .super_voice_disable);
                if (!mLivingComponent.isVoiceEnable) {
                    if (mSoundPool != null) {
                        mSoundPool.stop(mLastStreamId);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        mStartId = mSoundPool.load(getActivity(), R.raw.face_mp3_start, 1);
        mTurnLeftId = mSoundPool.load(getActivity(), R.raw.face_mp3_zuozhuantou, 1);
        mTurnRightId = mSoundPool.load(getActivity(), R.raw.face_mp3_youzhuantou, 1);
        mTurnLeftAndRightId = mSoundPool.load(getActivity(), R.raw.face_mp3_yaoyaotou, 1);
        mRestartId = mSoundPool.load(getActivity(), R.raw.face_mp3_restart, 1);
        mSmileId = mSoundPool.load(getActivity(), R.raw.face_mp3_weixiao, 1);
        mLastStepId = mSoundPool.load(getActivity(), R.raw.face_mp3_last, 1);
        mWinkId = mSoundPool.load(getActivity(), R.raw.face_mp3_zhayan, 1);
        mGoodJobId = mSoundPool.load(getActivity(), R.raw.face_mp3_good, 1);
        mPassId = mSoundPool.load(getActivity(), R.raw.face_mp3_success, 1);
    }

    /**
     * Sets isRunning before start() so that the loop condition already holds when run() begins;
     * callers check isRunning first so that only one worker is started.
     */
    private void startDetThread() {
        isRunning = true;
        Thread worker = new Thread(this);
        worker.setName("NativeFaceThread");
        worker.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActionActive = true;
        surfaceView.getHolder().addCallback(callback);
        initSdk();
        if (!mIsStarted) {
            mIsStarted = true;
            // The start sound is delayed by one second and played only on the first resume.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound(mStartId, 1f, 1f, 1, 0, 1f);
                }
            }, 1000);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isActionActive = false;
    }

    @Override
    public void onPermissionSucceed() {
        openCamera(surfaceView.getHolder());
        onResume();
    }

    /**
     * Plays only while voice is enabled. The previous stream is stopped unless it was the restart
     * sound, so a new prompt does not cut off the restart announcement; any exception from the
     * pool is ignored.
     */
    private void playSound(int source, float leftVolume, float rightVolume,
                           int priority, int loop, float rate) {
        try {
            if (mLivingComponent.isVoiceEnable) {
                if (mLastSoundId != mRestartId) {
                    mSoundPool.stop(mLastStreamId);
                }
                mLastSoundId = source;
                mLastStreamId = mSoundPool.play(source, leftVolume, rightVolume, priority, loop, rate);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases any earlier detector first, then builds the new one under the lock; if init throws,
     * it runs a GC and retries once, and a second failure is thrown to the caller.
     */
    private void initSdkOnly() {
        releaseSdk();
        synchronized (syncObject) {
            mSdk = new FaceAr();
            try {
                mSdk.init(mHost, faceChangeListener);
            } catch (Exception e) {
                Runtime.getRuntime().gc();
                mSdk.init(mHost, faceChangeListener);
            }
        }
    }

    /**
     * failTimes is reset before the new detector and the new action list are set up.
     */
    private void initSdk() {
        failTimes = 0;
        initSdkOnly();
        setCustomLivingTypes();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1);
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it records the action as the current
     * live type and start time, shows its tip and sound, sends FACE_START so the worker begins
     * detecting, and tells the detector which action to look for.
     */
    private void playActionTips(final FVSdk.FVLivingType type) {
        if (!isAdded()) {
            return;
        }
        mLiveType = type.ordinal();
        mTimeLiveBegin = System.currentTimeMillis();
        mAction.append(type.ordinal());
        if (type == FVSdk.FVLivingType.FVLivingBlink) {
            showTip(getStringSafely(R.string.super_face_blink), R.drawable.super_ic_live_blink);
            playSound(mWinkId, 1f, 1f, 1, 0, 1f);
        } else if (type == FVSdk.FVLivingType.FVLivingSmile) {
            playSound(mSmileId, 1f, 1f, 1, 0, 1f);
            showTip(getStringSafely(R.string.super_face_smile), R.drawable.super_ic_live_smile);
        } else if (type == FVSdk.FVLivingType.FVLivingShake) {
            playSound(mTurnLeftAndRightId, 1f, 1f, 1, 0, 1f);
            showTip(getStringSafely(R.string.super_shake), R.drawable.super_ic_live_shake);
        } else if (type == FVSdk.FVLivingType.FVLivingFaceToLeft) {
            playSound(mTurnLeftId, 1f, 1f, 1, 0, 1f);
            showTip(getStringSafely(R.string.super_face_left), R.drawable.super_ic_live_left);
        } else if (type == FVSdk.FVLivingType.FVLivingFaceToRight) {
            playSound(mTurnRightId, 1f, 1f, 1, 0, 1f);
            showTip(getStringSafely(R.string.super_face_right), R.drawable.super_ic_live_right);
        }
        handler.sendEmptyMessage(FACE_START);
        if (mSdk != null) {
            mSdk.setType(type.valueOf());
        }
    }

    /**
     * The first call replaces the focus hint with the tip area and the mask image. Text containing
     * "45" gets the characters at indices 4 to 6 enlarged 1.5 times, so such text must be at least
     * seven characters long; an animated drawable on the icon is started.
     */
    private void showTip(String text, int id) {
        if (isFirst) {
            isFirst = false;
            vTip.setVisibility(View.VISIBLE);
            vTipFocus.setVisibility(View.GONE);
            ivMask.setImageResource(R.drawable.super_mask);
        }
        if (text.contains("45")) {
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.setSpan(new RelativeSizeSpan(1.5f), 4, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(style);
        } else {
            tvTip.setText(text);
        }
        ivTip.setImageResource(id);
        ivTip.setBackgroundResource(R.drawable.super_oval_light);
        Drawable drawable = ivTip.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.start();
        }
    }

    /**
     * Chooses the actions to prompt. With no custom list it uses blink alone in single mode, or
     * otherwise three distinct actions; with a custom list it draws getLivingCount of them at
     * random. Then it creates one false pose per action and makes one step view visible for each.
     */
    private void setCustomLivingTypes() {
        if (mLivingComponent == null || mLivingComponent.getLivingTypeArray() == null || mLivingComponent
                .getLivingCount() <= 0) {
            // 随机动作
            if (mLivingComponent != null && mLivingComponent.isSingle()) {
                livingTypeArray = new ArrayList<FVSdk.FVLivingType>(1);
                livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
            } else {
                ArrayList<FVSdk.FVLivingType> tempTypeArray = new ArrayList<FVSdk.FVLivingType>(5);
                tempTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
                tempTypeArray.add(FVSdk.FVLivingType.FVLivingSmile);
                Random random = new Random();
                livingTypeArray = new ArrayList<FVSdk.FVLivingType>(3);
                // One of blink and smile goes first; the other joins left, right and shake, one of
                // those four is removed, and one of the remaining three is taken. So the list
                // always holds three different actions, at least one of them blink or smile.
                int firstIndex = random.nextInt(2);
                livingTypeArray.add(tempTypeArray.remove(firstIndex));
                tempTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
                tempTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToRight);
                tempTypeArray.add(FVSdk.FVLivingType.FVLivingShake);
                int secondIndex = random.nextInt(4);
                livingTypeArray.add(tempTypeArray.remove(secondIndex));
                int thirdIndex = random.nextInt(3);
                livingTypeArray.add(tempTypeArray.get(thirdIndex));
                Collections.shuffle(livingTypeArray);
                //针对摇头和左转头、右转头的约束关系，这两者不能挨着出现
                if (livingTypeArray.get(0) == FVSdk.FVLivingType.FVLivingShake && (livingTypeArray.get(1) == FVSdk
                        .FVLivingType.FVLivingFaceToLeft || livingTypeArray.get(1) == FVSdk
                        .FVLivingType.FVLivingFaceToRight)) {
                    FVSdk.FVLivingType temp = livingTypeArray.get(1);
                    livingTypeArray.set(1, livingTypeArray.get(2));
                    livingTypeArray.set(2, temp);
                } else if (livingTypeArray.get(1) == FVSdk.FVLivingType.FVLivingShake && (livingTypeArray.get(2) ==
                        FVSdk.FVLivingType.FVLivingFaceToLeft || livingTypeArray.get(2) == FVSdk
                        .FVLivingType.FVLivingFaceToRight)) {
                    FVSdk.FVLivingType temp = livingTypeArray.get(0);
                    livingTypeArray.set(0, livingTypeArray.get(2));
                    livingTypeArray.set(2, temp);
                }

            }
        } else {
            livingTypeArray = new ArrayList<FVSdk.FVLivingType>();
            int count = mLivingComponent.getLivingCount();
            // Works on a clone, so the component's own list keeps its entries; each pick is
            // removed, so the count must not exceed the list size or the modulo divides by zero.
            ArrayList<FVSdk.FVLivingType> originTypeArray = (ArrayList<FVSdk.FVLivingType>) mLivingComponent
                    .getLivingTypeArray().clone();
            while (count > 0) {
                // A value from 0 to 99, reduced modulo the remaining size; e.g. 57 with 4 left
                // picks index 1.
                int i = (int) (Math.random() * 100);
                i = i % originTypeArray.size();
                livingTypeArray.add(originTypeArray.remove(i));
                count--;
            }
        }
        int size = livingTypeArray.size();
        poses = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            mSteps[i].setVisibility(View.VISIBLE);
            poses.add(false);
        }

    }

    /**
     * Scales from 1 to 1, so nothing visibly changes; the set serves only as a one-second timer
     * for the countdown.
     */
    private AnimatorSet getAnimatorSet(TextView tv) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(tv, View.SCALE_X, 1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(tv, View.SCALE_Y, 1f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(1000);
        return animatorSet;
    }

    /**
     * Shows 3, 2 and 1 for one second each by chaining three animator sets; after the third it
     * hides the text, sets isStart and starts both action timers.
     */
    private void showTimer(final TextView tv) {
        hideAgreeLayout();
        tv.setText("3");
        AnimatorSet animatorSet = getAnimatorSet(tv);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                tv.setText("2");
                AnimatorSet animatorSet = getAnimatorSet(tv);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        tv.setText("1");
                        AnimatorSet animatorSet = getAnimatorSet(tv);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                tv.setVisibility(View.GONE);
                                isStart = true;
                                realStartLive();
                                actionStartTime = System.currentTimeMillis();
                                actionFaceStartTime = System.currentTimeMillis();
                            }
                        });
                        animatorSet.start();
                    }
                });
                animatorSet.start();
            }
        });
        animatorSet.start();
    }

    /**
     * If five sharp frames came in during the countdown, the first action starts at once;
     * otherwise the worker sends FACE_BEST when the fifth one arrives.
     */
    private void realStartLive() {
        if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
            handler.sendEmptyMessage(FACE_BEST);
        }
    }


    /**
     * The preview callback is removed before the preview stops, so no frame is delivered to a
     * released camera; finally clears the field even if release throws.
     */
    private void releaseCamera() {
        isCameraOpen = false;
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCamera = null;
        }
    }

    /**
     * With -1 it clears every step view, returns to position 0, cancels any pending FACE_NEXT and
     * draws a new action list; any other value marks that step as done.
     */
    private void setStep(int position) {
        mPosition = position;
        if (mPosition == -1) {
            for (int i = 0; i < mSteps.length; i++) {
                mSteps[i].setSelected(false);
            }
            mPosition = 0;
            handler.removeMessages(FACE_NEXT);
            setCustomLivingTypes();
        } else {
            mSteps[mPosition].setSelected(true);
        }
    }

    /**
     * Returns early while permissions are being requested, since onPermissionSucceed calls it
     * again. The holder is saved even if a camera is already open, which then stops here. On
     * success it sets the preview size and format, starts the preview, installs the frame callback
     * and starts the worker.
     */
    private void openCamera(SurfaceHolder holder) {
        if (PermissionTool.requestPermission(this, new String[]{Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE)) {
            return;
        }
        mSurfaceHolder = holder;
        if (isCameraOpen) {
            return;
        }
        if (mCamera != null) {
            return;
        }
        try {
            int cameraCount = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            cameraCount = Camera.getNumberOfCameras();
            // The first front-facing camera is used; camera 0 is opened only if there is none.
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(camIdx);
                    break;
                }
            }
            if (mCamera == null) {
                mCamera = Camera.open(0);
                mCamera.setDisplayOrientation(cameraInfo.orientation);
                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera.release();
                    mCamera = null;
                    throw new Exception("no camera");
                }
            } else {
                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera.release();
                    mCamera = null;
                    throw new Exception("no camera");
                }
                // The front camera is mirrored, so its orientation is inverted. For example, 270
                // becomes 90, and 0 stays 0.
                mCamera.setDisplayOrientation((360 - cameraInfo.orientation) % 360);
            }
            mCamera.setPreviewDisplay(holder);
            Camera.Parameters parameters = mCamera.getParameters();
            // Sorted by ascending width, so the loop picks the smallest 4:3 size that is at least
            // 640 wide: of 320x240, 640x480 and 1280x960 it takes 640x480. If none fits, the
            // current preview size is used.
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size previewSize = null;
            Collections.sort(sizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size o1, Camera.Size o2) {
                    return o1.width - o2.width;
                }
            });
            for (Camera.Size size : sizes) {
                if (size.width >= 640 && size.width * 3 == size.height * 4) {
                    this.previewSize = new Size(size.width, size.height);
                    break;
                }
            }
            // previewSize is a field, so a reopen keeps the size chosen the first time and skips
            // this fallback.
            if (this.previewSize == null) {
                previewSize = parameters.getPreviewSize();
                this.previewSize = new Size(previewSize.width, previewSize.height);
            }
            mPreviewWidth = this.previewSize.width;
            mPreviewHeight = this.previewSize.height;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
            // The preview is landscape while the view is portrait, so height over width is
            // compared with the view's width over height. For 640x480 in a 1080x1920 view, 0.75 is
            // greater than 0.5625, so the width becomes 1920*0.75 = 1440; in a 1080x1440 view the
            // ratios are equal and the height becomes 1080*640/480 = 1440.
            if (this.previewSize.height / (this.previewSize.width * 1.0) > surfaceView.getWidth() / (surfaceView
                    .getHeight() * 1.0)) {
                params.width = (int) (surfaceView.getHeight() * (this.previewSize.height / (this.previewSize.width *
                        1.0)));
            } else {
                params.height = (int) (surfaceView.getWidth() * (this.previewSize.width / (this.previewSize.height *
                        1.0)));
            }
            surfaceView.setLayoutParams(params);
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            // NV21 is the byte layout that faceDet and ImageUtil receive as raw frames.
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);
            // Continuous focus is set in its own try, so a device that rejects it still gets its
            // preview started.
            try {
                Camera.Parameters param = mCamera.getParameters();
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
            isCameraOpen = true;
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Frames are dropped until the countdown ends; the first frame after that only
                    // sets nextTime.
                    if (!isStart || isTimeChanged) {
                        return;
                    }
                    // 第一次
                    if (nextTime == 0) {
                        nextTime = System.currentTimeMillis() + 3000;
                        return;
                    }
                    try {
                        if (isRestart) {
                            isRestart = false;
                            isCollect = false;
                        }
                        // Exceptions from copying a frame are logged and dropped, so one bad frame
                        // does not stop the preview.
                        onPreview(data, camera);
                    } catch (Exception e) {
                        DebugLog.e("onPreviewFrame：ERROR ");
                        e.printStackTrace();
                    }
                    showLongTimeTip();
                }
            });
            if (!isRunning) {
                startDetThread();
            }
        } catch (Exception exception) {
            // On any failure the camera is released and the error is logged; the first failure
            // asks for camera permission again, and a later one ends the flow with
            // AUTHORITY_FAILD.
            exception.printStackTrace();
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", exception
                    .getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1);
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
            }
            return;
        }
        expendTimeStart = new Date().getTime();
    }

    /**
     * Runs for every accepted preview frame: updates the average camera interval in faceInfo, then
     * copies the frame into the shared buffer and bumps frameIndex under the lock, so the worker
     * never sees a half-copied frame.
     */
    void onPreview(byte[] data, Camera camera) {
        long timeAfter = System.currentTimeMillis();
        cameraUseTime[cameraUseTimeIndex % cameraUseTime.length] = (int) (timeAfter - cameraTimeBefore);
        cameraTimeBefore = timeAfter;
        cameraUseTimeIndex++;
        int cameraAvg = 0;
        for (int i : cameraUseTime) {
            cameraAvg += i;
        }

        // faceInfo is created before data is allocated, and the worker waits for data, so faceInfo
        // is never null when run() writes frameTime.
        if (faceInfo == null) {
            faceInfo = new FaceInfo();
        }
        faceInfo.cameraTime = cameraAvg / cameraUseTime.length;

        // Before frameIndex would overflow, all three counters go back to 0 so that threadIndex
        // stays no greater than frameIndex.
        if (frameIndex == Integer.MAX_VALUE) {
            threadIndex = 0;
            sendMessageFrame = 0;
            frameIndex = 0;
        }

        // The buffer is sized from the first frame and reused, which relies on the preview size
        // staying the same.
        if (this.data == null) {
            this.data = new byte[data.length];
        }
        synchronized (lockObject) {
            frameIndex++;
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    /**
     * Holds only the latest frame; if the worker is slower than the camera, older frames are
     * overwritten and never analysed.
     */
    private byte[] data;

    /**
     * Sleeps 5 ms until a newer frame arrives, takes the latest one and skips any in between, then
     * runs detection, collects first images, checks the 10 s timeout and marks action passes, all
     * under the lock. If the detector has been released it returns, which ends the thread.
     */
    @Override
    public void run() {
        while (isRunning) {
            if (threadIndex >= frameIndex || data == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            long timeAfter = System.currentTimeMillis();
            useTime[useTimeIndex % useTime.length] = (int) (timeAfter - timeBefore);
            timeBefore = timeAfter;
            useTimeIndex++;
            int avg = 0;
            for (int i : useTime) {
                avg += i;
            }
            faceInfo.frameTime = avg / useTime.length;

            threadIndex = frameIndex;
            synchronized (lockObject) {
                long time = System.currentTimeMillis();
                if (mSdk == null) {
                    return;
                }
                // The detector only analyses actions after the countdown, while detecting and once
                // five sharp frames exist; otherwise it only locates the face.
                boolean analyze = isStart && isDetecting && hasFirstImage >= CHECK_FIRST_IMAGE_COUNT;
                int detTimes = mSdk.faceDet(data, mPreviewWidth, mPreviewHeight, faceInfo, analyze);
                // Passes the face box, shrunk by 10 px on each side, as the focus target.
                focusOnRect(new Rect(faceInfo.faceX + 10, faceInfo.faceY + 10, faceInfo.faceX + faceInfo
                        .faceSize - 10, faceInfo.faceY + faceInfo.faceSize - 10));
                faceInfo.errorString = "";
                if (!faceInfo.hasFace) {
                    faceInfo.errorString += "\n" + "没检测到人脸";
                }
                if (!faceInfo.isFaceToScreen) {
                    faceInfo.errorString += "\n" + "没正对屏幕";
                }
                // Only before five sharp frames exist, after the first five frames, and while a
                // face is found and faces the screen; the crop widens the face box by 10 px on
                // each side and 100 px above and below.
                if (hasFirstImage < CHECK_FIRST_IMAGE_COUNT && frameIndex > 5 // 抛弃前5帧数
                        && faceInfo.hasFace && faceInfo.isFaceToScreen) {
                    Rect rect = new Rect(faceInfo.faceX - 10, faceInfo.faceY - 100, faceInfo.faceX + faceInfo
                            .faceSize + 10, faceInfo.faceY + faceInfo.faceSize + 100);
                    if (rect.bottom < mPreviewWidth + 60) {
                        LLBitmap llBitmap = new LLBitmap();
                        ImageUtil.byte2BitmapByCheck(llBitmap, data, mPreviewWidth, mPreviewHeight, rect,
                                MIN_FOCUS_SCORE, Bitmap.Config.ARGB_8888);
                        // A frame counts when its score is non-zero; the highest-scoring one is
                        // kept as the best image, and each improvement restarts the action timer.
                        if (llBitmap.score != 0) { // 得分不为0为合格
                            hasFirstImage++;
                            if (bestBitmap == null || bestBitmap.score < llBitmap.score) {
                                bestBitmap = llBitmap;
                                actionStartTime = System.currentTimeMillis();
                            }
                            if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
                                handler.sendEmptyMessage(FACE_BEST);
                            }
                        }
                        // The 5 s window covers qualifying frames: when it runs out,
                        // FACE_BEST_FAIL is sent if no sharp frame was found and FACE_BEST if one
                        // was, and the window starts again.
                        if (actionFaceStartTime < 1) {
                            actionFaceStartTime = System.currentTimeMillis();
                        } else {
                            if (System.currentTimeMillis() - actionFaceStartTime >= 5000) {
                                actionFaceStartTime = 0;
                                if (bestBitmap == null) {
                                    handler.sendEmptyMessage(FACE_BEST_FAIL);
                                } else {
                                    handler.sendEmptyMessage(FACE_BEST);
                                }
                            }
                        }
                    }
                } else {
                    // Any frame without a usable face, or after enough images, stops the 5 s
                    // window.
                    actionFaceStartTime = 0;
                }
                // Fires only once per attempt: isActionTimeout blocks repeats and isRestarting
                // blocks action judging until FACE_START; actionStartTime is moved forward so the
                // window starts again.
                if (isDetecting && actionStartTime > 0 && System.currentTimeMillis() - actionStartTime > TIME_OUT) {
                    if (!isActionTimeout) {
                        actionStartTime = System.currentTimeMillis();
                        isActionTimeout = true;
                        isRestarting = true;
                        handler.sendEmptyMessage(FACE_TIMEOUT);
                    }
                } else if (isDetecting && hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
                    // -1 from faceDet is sent as FACE_ERROR on every such frame; the handler
                    // counts it only while detecting.
                    if (detTimes == -1) {
                        handler.sendEmptyMessage(FACE_ERROR);
                    } else if (!isRestarting && mPosition >= 0 && mPosition < poses.size()) { // 保护措施
                        try {
                            // 动作判断
                            boolean passedBefore = poses.get(mPosition);
                            poses.set(mPosition, detTimes == 1 || passedBefore);
                            if (passedBefore != poses.get(mPosition)) {
                                actionStartTime = System.currentTimeMillis();
                                if (handler != null) {
                                    long start = System.currentTimeMillis();
                                    byte[] bytes = new byte[data.length];
                                    System.arraycopy(data, 0, bytes, 0, data.length);
                                    faceByteList.put(mPosition, bytes);
                                    handler.sendEmptyMessage(FACE_SUCCESS);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs at most once every 1500 ms. It maps the face rect from preview pixels to the
     * -1000..1000 camera area space with the axes swapped: for a 640x480 preview, rect.top 160
     * gives left 160*2000/640-1000 = -500, and rect.right 360 gives top 360*2000/480-1000 = 500.
     * The values are clamped, then put into a Parameters object.
     */
    protected void focusOnRect(Rect rect) {
        long now = System.currentTimeMillis();
        if (!useCamera || now - beforeAutoFocusTime <= 1500 || isCameraRelease) {
            return;
        }
        beforeAutoFocusTime = now;
        mAutoFocusStartedAt = now;
        int left = rect.top * 2000 / mPreviewWidth - 1000;
        int top = rect.right * 2000 / mPreviewHeight - 1000;
        int right = rect.bottom * 2000 / mPreviewWidth - 1000;
        int bottom = rect.left * 2000 / mPreviewHeight - 1000;

        int clampedLeft = clamp(left, -1000, 1000);
        int clampTop = clamp(top, -1000, 1000);
        int clampRight = clamp(right, -1000, 1000);
        int clampBottom = clamp(bottom, -1000, 1000);

        // 设置范围
        Rect focusRect = new Rect(clampedLeft, clampTop, clampRight, clampBottom);
        int focusWeight = 1000;

        try {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                // 设置为微距模式
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    meteringAreas.add(new Camera.Area(focusRect, focusWeight));
                    parameters.setMeteringAreas(meteringAreas);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns x limited to the range from min to max inclusive.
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

    /**
     * Ends the current action. It logs the duration and type, hides the long-time hint and, on a
     * pass, advances to the next action or submits after the last one. On a failure it resets to
     * the first step with a new action list and schedules an exit if a limit has been reached. It
     * is synchronized on the fragment.
     */
    public synchronized void onEndLiving(final FVSdk.FVLivingType type, final boolean succeed, final int failType) {
        DebugLog.e("onEndLiving:" + type.toString() + " succeed : " + succeed);
        if (mActionTime.length() != 0) {
            mActionTime.append(",");
        }
        mActionTime.append(System.currentTimeMillis() - mTimeLiveBegin);
        mActions.add(new Action(type.getFaceValue(), succeed, System.currentTimeMillis() - mTimeLiveBegin));
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveActions", LogEnum.LogLevel.I, "takes", "" + (System
                .currentTimeMillis() - mTimeLiveBegin), "type", "" + type.getFaceValue(), "success", succeed ? "1" :
                "0", "failType", "" + failType), 0);
        //完成显示长时间操作action
        tvLongTimeTip.post(new Runnable() {
            @Override
            public void run() {
                tvLongTimeTip.setVisibility(View.GONE);
                mLiveType = 11;
            }
        });
        if (succeed) {
            faceOutTimes = 0;
            timeOutTimes = 0;
            setStep(mPosition);
            // With three actions, position 0 plays the good-job sound, 1 the last-step sound and 2
            // the pass sound.
            if (mPosition == livingTypeArray.size() - 2) {
                playSound(mLastStepId, 1f, 1f, 1, 0, 1f);
                tvTip.setText(R.string.super_tip_step_2_succeed);
            } else if (mPosition == livingTypeArray.size() - 1) {
                playSound(mPassId, 1f, 1f, 1, 0, 1f);
                tvTip.setText(R.string.super_tip_step_3_succeed);
            } else {
                playSound(mGoodJobId, 1f, 1f, 1, 0, 1f);
                tvTip.setText(R.string.super_tip_step_1_succeed);
            }
            // The worker stored this frame just before sending FACE_SUCCESS for this position;
            // removing it keeps only the frames of pending steps.
            byte[] src = faceByteList.remove(mPosition);
            if (mPosition == livingTypeArray.size() - 1) {
                // Decodes the last frame for the mask overlay; setMask ignores a null result.
                setMask(BitmapFactory.decodeByteArray(src, 0, src.length));
            }
            ivTip.setImageResource(R.drawable.super_ic_right);
            sendBitmap(type, src);
            // After the last action the worker loop and frame handling stop, and sendLiving
            // uploads the best image.
            if (mPosition == livingTypeArray.size() - 1) {
                isLiveSucceed = true;
                isRunning = false;
                isStart = false;
                sendLiving();
                LogEngine.addLiveLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), 0);
            } else {
                mPosition++;
                // The next action is prompted after a 2 s pause, so the success tip stays visible.
                handler.sendEmptyMessageDelayed(FACE_NEXT, 2000);
            }
        } else if (!isLiveSucceed) {
            playSound(mRestartId, 1f, 1f, 1, 0, 1f);
            // The failure text names the failed step (index modulo 3, plus one) and does not
            // depend on the actual failure reason.
            if (mPosition % 3 == 0) {
                tvTip.setText(R.string.super_tip_step_1_failed);
            } else if (mPosition % 3 == 1) {
                tvTip.setText(R.string.super_tip_step_2_failed);
            } else {
                tvTip.setText(R.string.super_tip_step_3_failed);
            }
            // Photos and frames from the failed attempt are dropped; setStep(-1) also draws a new
            // action list for the retry.
            jsonBitmap = new JSONObject();
            faceByteList.clear();
            setStep(-1);
            ivTip.setImageResource(R.drawable.super_ic_wrong);
            ivTip.setBackgroundResource(R.drawable.super_oval_bright);
            mPosition = 0;

            //超过最大失败次数,退出
            if (failTimes >= maxFailTimes) {
                Message msg = handler.obtainMessage();
                msg.what = FACE_EXIT;
                msg.arg1 = FACE_ERROR;
                handler.sendMessageDelayed(msg, 1500);
                return;
            }
            //人脸超出屏幕次数达到上限,直接跳出页面.
            if (faceOutTimes >= maxFaceOutTimes) {
                Message msg = handler.obtainMessage();
                msg.what = FACE_EXIT;
                msg.arg1 = FACE_OUT;
                handler.sendMessageDelayed(msg, 1500);
                return;
            }

            //超时次数达到上限,直接跳出页面.
            if (timeOutTimes >= maxTimeOutTimes) {
                Message msg = handler.obtainMessage();
                msg.what = FACE_EXIT;
                msg.arg1 = FACE_TIMEOUT;
                handler.sendMessageDelayed(msg, 1500);
                return;
            }
        }
    }

    /**
     * Called for each preview frame. After 10 s on an action it shows a hint, the smile hint for
     * smile and the blink hint for anything else, and moves to state 10; in that state it hides
     * the hint once 13 s have passed. E.g. with the action starting at t=0, a frame at 10.2 s
     * shows it and one at 13.1 s hides it.
     */
    private void showLongTimeTip() {
        if (mLiveType == 11) {
            return;
        }
        if (mLiveType == 10 && System.currentTimeMillis() - mTimeLiveBegin > 13000) {
            tvLongTimeTip.setVisibility(View.GONE);
            mLiveType = 11;
        } else if (System.currentTimeMillis() - mTimeLiveBegin > 10000) {
            if (!tvLongTimeTip.isShown()) {
                tvLongTimeTip.setVisibility(View.VISIBLE);
                if (mLiveType == FVSdk.FVLivingType.FVLivingSmile.ordinal()) {
                    tvLongTimeTip.setText(R.string.super_tip_smile);
                    mLiveType = 10;
                } else if (mLiveType != 10) {
                    tvLongTimeTip.setText(R.string.super_tip_blink);
                    mLiveType = 10;
                }
            }
        }
    }

    public void sendBitmap(final FVSdk.FVLivingType type, final byte[] imageData) {
        // The upload starts only while the map has at most five entries and none for this face
        // value yet, so each action type is uploaded once per attempt.
        if (jsonBitmap.length() <= 5 && !jsonBitmap.has(String.valueOf(type.getFaceValue()))) {
            Bitmap decoded = ImageUtil.byte2Bitmap(imageData, previewSize.width, previewSize.height);
            new AsyncTask<Void, Void, BaseResponse>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    TaskManager.getInstance().addTask(this);
                }

                // Converts the raw NV21 frame to a bitmap at the preview size, turns it into
                // bytes, recycles the bitmap and uploads the bytes with the signing header built
                // from AuthBuilder values and device info.
                @Override
                protected BaseResponse doInBackground(Void... voids) {
                    Map<String, String> params = new HashMap<>();
                    Bitmap bitmap = ImageUtil.byte2Bitmap(imageData, previewSize.width, previewSize.height);
                    byte[] bytes = BitmapUtil.bitmap2Bytes(bitmap);
                    bitmap.recycle();
                    JSONObject head = new JSONObject();
                    try {
                        head.put("sign_time", AuthBuilder.SIGN_TIME);
                        head.put("sign", AuthBuilder.SIGN);
                        head.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                        head.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                        head.put("notify_url", AuthBuilder.URL_NOTIFY);
                        head.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put("header", head.toString());
                    return NetworkApi.INSTANCE.uploadFile(bytes, params);
                }

                @Override
                protected void onPostExecute(BaseResponse response) {
                    super.onPostExecute(response);
                    if (!response.isSuccess()) {
                        return;
                    }
                    SendFileResponse sendFileResponse = new Gson().fromJson(response.toJson(),
                            SendFileResponse.class);
                    try {
                        jsonBitmap.put(String.valueOf(type.getFaceValue()), sendFileResponse.filename);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * Shows the loading state, uploads the best still image, and then either passes the error to
     * the host or goes on to superReal with the filename; bestBitmap must be set when it is
     * called.
     */
    public void sendLiving() {
        mHost.toggleLoading(true);
        mHost.setProgress(getStringSafely(R.string.super_tip_process_0));
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                byte[] bytes = BitmapUtil.bitmap2Bytes(bestBitmap.bitmap);
                Map<String, String> params = new HashMap<>();
                JSONObject head = new JSONObject();
                try {
                    head.put("sign_time", AuthBuilder.SIGN_TIME);
                    head.put("sign", AuthBuilder.SIGN);
                    head.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                    head.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                    head.put("notify_url", AuthBuilder.URL_NOTIFY);
                    head.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("header", head.toString());
                return NetworkApi.INSTANCE.uploadFile(bytes, params);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                if (!response.isSuccess()) {
                    mHost.setProgress("");
                    mHost.toggleLoading(false);
                    onFail(response.toJson());
                    return;
                }
                SendFileResponse sendFileResponse = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                superReal(sendFileResponse.filename);
            }
        }.execute();

    }

    /**
     * Builds the submission from the best-image filename, the action history, the action photo
     * map, the ms since the camera opened, the whole seconds since the start tap (e.g. 23400 ms
     * gives 23) and failTimes, then submits it. The host gets code 2 and the response in both
     * cases.
     */
    public void superReal(final String filename) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                SuperBean superBean = new SuperBean();
                superBean.body.living_photo = filename;
                superBean.body.action_history = new Gson().toJson(mActions);
                superBean.body.action_photo = jsonBitmap.toString();
                long expendTime = new Date().getTime();
                superBean.body.sdk_expend_time = String.valueOf(expendTime - expendTimeStart);
                int time = (int) ((System.currentTimeMillis() - mLiveBegin) / 1000);
                superBean.body.expend_time = String.valueOf(time);
                superBean.body.fail_times = String.valueOf(failTimes);
                return NetworkApi.INSTANCE.submitLiving(mHost, toJson(superBean));
            }

            @Override
            protected void onPostExecute(BaseResponse superResponse) {
                super.onPostExecute(superResponse);
                mHost.toggleLoading(false);
                mHost.hideProgress();
                mActions.clear();
                if (superResponse.isSuccess()) {
                    isLiveSucceed = true;
                    mHost.optionBack(2, superResponse.toJson());
                } else {
                    mHost.optionBack(2, superResponse.toJson());
                }
            }
        }.execute();

    }

    private String toJson(SuperBean superBean) {
        return new Gson().toJson(superBean);
    }

    /**
     * Code -1 returns to the host with the error JSON.
     */
    private void onFail(String error) {
        mHost.optionBack(-1, error);
    }

    /**
     * mSdk is static and shared, so releasing it here affects every instance. It is released
     * under syncObject, which the detection worker holds around faceDet.
     */
    public static void releaseSdk() {
        synchronized (syncObject) {
            if (mSdk != null) {
                mSdk.release();
                mSdk = null;
            }
        }
    }

    /**
     * Minimum sharpness passed to byte2BitmapByCheck when collecting first images.
     */
    private final static float MIN_FOCUS_SCORE = 15f;

    /**
     * Static, so there is one detector per process: initSdkOnly replaces it and releaseSdk clears
     * it, both under syncObject.
     */
    private static FaceAr mSdk;
    static Object syncObject = new Object();

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseSdk();
        releaseCamera();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("closed", LogEnum.LogLevel.W, "msg", "closed"), 1);
        isRunning = false;
        isStart = false;
        ivMask.setImageBitmap(null);
        faceByteList.clear();
        if (bestBitmap != null && bestBitmap.bitmap != null) {
            bestBitmap.bitmap.recycle();
            bestBitmap.bitmap = null;
            bestBitmap = null;
        }
        if (mSoundPool != null) {
            mSoundPool.stop(mLastStreamId);
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * Looks up the surface_mask view, not the iv_mask field, and flips the image horizontally
     * before showing it.
     */
    private void setMask(Bitmap bitmap) {
        if (bitmap != null) {
            ImageView ivMask = (ImageView) getView().findViewById(R.id.surface_mask);
            ivMask.setImageBitmap(bitmap);
            ivMask.setScaleX(-1);
            ivMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onLoseFace turns a lost face into FACE_OUT only during active analysis and not already after
     * a timeout or restart; setting isRestarting limits this to one per attempt.
     */
    private FaceAr.FaceChangeListener faceChangeListener = new FaceAr.FaceChangeListener() {

        @Override
        public void onLoseFace() {
            if (!isStart || !isDetecting || isActionTimeout || isRestarting || hasFirstImage < CHECK_FIRST_IMAGE_COUNT) {
                return;
            }
            isRestarting = true;
            handler.sendEmptyMessage(FACE_OUT);
        }

        @Override
        public void onDetFace(boolean isFace) {
        }
    };

    /**
     * FACE_ERROR, FACE_OUT and FACE_TIMEOUT are also used as the arg1 reason of FACE_EXIT.
     */
    private final int FACE_SUCCESS = 10001;
    private final int FACE_ERROR = 10002;
    private final int FACE_NEXT = 10003;
    private final int FACE_BEST = 10005;
    private final int FACE_TIMEOUT = 10006;
    private final int FACE_OUT = 10007;
    private final int FACE_START = 10004;
    private final int FACE_EXIT = 10009;
    private final int FACE_BEST_FAIL = 10011;
    private final int FACE_GET_FAIL = 10012;

    /**
     * Raw frames of passed steps keyed by step index; the worker writes them and onEndLiving
     * removes them on the main thread.
     */
    Map<Integer, byte[]> faceByteList = new HashMap<>();

    /**
     * One flag per action, true once the detector has reported that action; setCustomLivingTypes
     * recreates it all false.
     */
    private ArrayList<Boolean> poses;

    private long mAutoFocusStartedAt = 9;

    /**
     * Created with no arguments, so it is bound to the looper of the thread that creates the
     * fragment, and every state change below runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FACE_SUCCESS:
                    faceOutTimes = 0;
                    timeOutTimes = 0;
                    // The bounds check guards against a message that arrives after the list has
                    // been redrawn.
                    if (livingTypeArray != null && livingTypeArray.size() > mPosition) {
                        onEndLiving(livingTypeArray.get(mPosition), true, 0);
                    }
                    break;
                case FACE_ERROR:
                    // Counted only while detecting and cleared at once, so repeated errors from
                    // the worker for one attempt count as one failure. The first-image state is
                    // reset, so five new sharp frames are needed before analysis resumes.
                    if (isDetecting) {
                        failTimes++;
                        isDetecting = false;
                        isRestarting = true;
                        bestBitmap = null;
                        hasFirstImage = 0;
                        // arg1 0 is a plain detector error and is logged as failType 1; timeout
                        // gives 2 and a lost face 3.
                        int failType = msg.arg1 == 0 ? 1 : msg.arg1;
                        onEndLiving(livingTypeArray.get(mPosition), false, failType);
                        // Scheduled after onEndLiving, because setStep(-1) inside it removes
                        // pending FACE_NEXT messages; this restarts prompting from position 0
                        // after 2 s.
                        handler.sendEmptyMessageDelayed(FACE_NEXT, 2000);
                    }
                    break;
                case FACE_NEXT:
                    // 进行下一个动作
                    if (mPosition <= livingTypeArray.size() - 1) {
                        // The timeout base is set around the prompt, so its time is not counted
                        // against the action.
                        actionStartTime = System.currentTimeMillis();
                        playActionTips(livingTypeArray.get(mPosition));
                        actionStartTime = System.currentTimeMillis();
                    }
                    break;
                case FACE_START:
                    handler.removeMessages(FACE_GET_FAIL);
                    // Opens the detection phase for the action just prompted and clears the
                    // timeout and restart guards.
                    isDetecting = true;
                    isRestarting = false;
                    isActionTimeout = false;
                    break;
                case FACE_BEST:
                    handler.removeMessages(FACE_GET_FAIL);
                    // Acts only before the first tip is shown; after that, restarts are driven by
                    // FACE_NEXT. A null best image only skips the log line.
                    if (isFirst) {
                        try {
                            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("startLive", LogEnum.LogLevel.I,
                                    "score", "" + bestBitmap.score), 0);
                        } catch (Exception e) {
                        }
                        handler.sendEmptyMessage(FACE_NEXT);
                    }
                    break;
                case FACE_TIMEOUT:
                    // Counted here, then turned into FACE_ERROR with reason 2 so a timeout goes
                    // through the common failure path.
                    timeOutTimes++;
                    Message msgTimeOut = handler.obtainMessage(FACE_ERROR);
                    //用户超时
                    msgTimeOut.arg1 = 2;
                    handler.sendMessage(msgTimeOut);
                    break;
                case FACE_OUT:
                    // Counted here, then turned into FACE_ERROR with reason 3.
                    faceOutTimes++;
                    Message msgFaceOut = handler.obtainMessage(FACE_ERROR);
                    //用户人脸移除屏幕
                    msgFaceOut.arg1 = 3;
                    handler.sendMessage(msgFaceOut);
                    break;
                case FACE_EXIT:
                    // The reason in arg1 picks the ret_code written to the log; an unknown reason
                    // neither reports to the host nor logs.
                    int arg = msg.arg1;
                    BaseResponse response = null;
                    handler.removeMessages(FACE_GET_FAIL);
                    switch (arg) {
                        case FACE_ERROR:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_OVER_TIMES);
                            break;
                        case FACE_OUT:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_FACE_OUT);
                            break;
                        case FACE_TIMEOUT:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_TIME_OUT);
                            break;
                        default:
                            break;
                    }
                    if (response != null) {
                        onFail(new BaseResponse(BaseResponse.ResponseError.LIVE_TIME_OUT).toJson());
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveException", LogEnum
                                .LogLevel.E, "msg", "face_exit", "ret_code", response.getRet_code()), 1);
                    }
                    break;
                case FACE_BEST_FAIL:
                    // 图像模糊
                    Toast.makeText(mHost, "有点模糊\n调整角度试一下,不要背光哦", Toast.LENGTH_SHORT).show();
                    LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_best_fail", LogEnum.LogLevel.E, "msg",
                            "fail"), 1);
                    break;
                case FACE_GET_FAIL:
                    // 没有检测到脸
                    if (isActionActive) {
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_get_fail", LogEnum.LogLevel.E, "msg",
                                "fail"), 1);
                        Toast.makeText(mHost, "没有检测到脸\n请保持光线充足，脸部对准框框哦", Toast.LENGTH_SHORT).show();
                    }
                    handler.sendEmptyMessageDelayed(FACE_GET_FAIL, 5000);
                    break;
            }
        }
    };

    @Override
    public void agreeChanged(boolean isSelected) {
        super.agreeChanged(isSelected);
        if (isSelected) {
            tv_tip_start.setText(R.string.super_tip_live);
            tvStart.setEnabled(true);
            surfaceView.setVisibility(View.VISIBLE);
            if (!isRunning) {
                startDetThread();
            }
        } else {
            if (tv_tip_start.getVisibility() != View.GONE) {
                tv_tip_start.setText(R.string.super_no_agree);
                tvStart.setEnabled(false);
                surfaceView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
