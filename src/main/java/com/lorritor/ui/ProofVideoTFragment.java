/*
 * Runs a front-camera video proof: it previews the front camera, records a clip whose minimum
 * length grows with a text's length, scans frames of the clip for a face, uploads a face frame as
 * an image and, on a later tap, uploads the whole clip as Base64 JSON with the returned photo
 * name. The record button's click handler picks the step from three flags, isRecording,
 * isRecordFinish and isDetectFace, which the record, stop and detect methods set in turn. One
 * VideoView serves as camera preview and then as player, and the surface callback chooses between
 * them from isDetectFace. The camera and recorder fields are shared by most methods, and the
 * recorder is released, which relocks the camera, before the camera itself is released.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorritor.R;
import com.lorritor.net.NetworkApi;
import com.lorritor.net.TaskManager;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.component.VedioComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.VideoUploadBean;
import com.lorritor.util.DebugLog;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Utils;
import com.google.gson.Gson;
import com.lianlian.face.FaceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 录制视频
 */
public class ProofVideoTFragment extends BaseFragment {
    /**
     * Selects the file name that getOutputMediaFile builds; the recorder only ever asks for the
     * video type.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final String TAG = "ProofVideoFragment";
    private TextView textForVideoProof;
    /**
     * Minimum clip length in milliseconds. calculateVideoTimeByTextLength can only raise it, and
     * onVideoRecording uses it as the progress animation duration, whose end finishes the
     * recording.
     */
    private long videoTimeLimit = 2000;
    private Camera.CameraInfo cameraInfo;
    private Camera camera;
    /**
     * Lower bound for the fraction of scanned frames with a face; the scan task's onPostExecute
     * compares detectPassPercent against it before the face result is checked.
     */
    private final static double VIDEO_PASS_PERCENT = 0.00;
    /**
     * Characters the user is expected to read per second, used to turn the proof text's length
     * into a recording length.
     */
    private static final int TEXT_PER_SECOND = 3;
    /**
     * Before a recording, a newly created surface starts the camera preview; after a recording
     * (isDetectFace true) it replays the clip instead.
     */
    SurfaceHolder.Callback mCallBack = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Keeps the display awake for as long as this surface shows preview or playback.
            holder.setKeepScreenOn(true);
            if (!isDetectFace) {
                startCamera(holder);
            } else {
                playVideo();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // The camera is given up whenever the surface goes away, and surfaceCreated opens it
            // again when the surface returns.
            releaseCamera();
        }
    };
    private MediaRecorder mediaRecorder;
    private VideoView videoView;
    private View progressView;
    /**
     * isRecording is true only between startVideoRecord and stopRecord; isRecordFinish is false
     * only during that span; isDetectFace becomes true once the clip is scanned and turns the
     * button into an upload button.
     */
    private boolean isRecording = false;
    private boolean isDetectFace;
    private boolean isRecordFinish = true;
    private TextView record;
    private TextView start;
    private View avatar;
    /**
     * Wall-clock milliseconds. Their difference sets how far into the clip detectFace samples, and
     * the start time drives the 2000 ms guards.
     */
    private long startRecordTime;
    private long stopRecordTime;
    /**
     * Set only after the face frame has uploaded successfully, and required before the video
     * upload can start.
     */
    private boolean isAuthPass;
    /**
     * Set by prepareVideoRecorder; the file name is fixed, so each recording overwrites the last
     * one.
     */
    private String videoPath;
    private ValueAnimator valueAnimator;
    private String idsafeOrderid;
    private String linkOrderid;
    private String customerPhotoPath;

    /**
     * Filename returned by the face-frame upload, sent as living_photo with the video.
     */
    private String userPhotoName;
    VedioComponent mVedioComponent;
    //用来检测视频中的人脸占比情况
    private double detectPassPercent;
    /**
     * previewSize and videoSize are chosen in startCamera; videoSize is only filled while null, so
     * the choice made for the first recording stays in place for later ones.
     */
    private Camera.Size previewSize;
    private Camera.Size videoSize;
    private ProgressBar progressBar;
    ImageView videoMask;
    /**
     * Last frame of the clip, or the face frame if that is missing, shown over the view by setMask
     * after the video upload.
     */
    Bitmap maskBitmap;
    /**
     * The component travels in the arguments bundle; onCreateView reads it back and falls back to
     * an empty VedioComponent when it is absent.
     */
    public static ProofVideoTFragment newInstance(VedioComponent component) {
        ProofVideoTFragment fragment = new ProofVideoTFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component",component);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as the flags and the video path when the
        // activity is recreated for a configuration change.
        this.setRetainInstance(true);
        // The limit is computed once here, before any recording, from
        // AuthBuilder.textForVideoProof.
        calculateVideoTimeByTextLength();
        FaceUtil.init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mVedioComponent = getArguments().getParcelable("component");
        if(mVedioComponent == null){
            mVedioComponent = new VedioComponent();
        }
        return inflater.inflate(R.layout.super_fragment_video_proof, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.videoView = (VideoView) view.findViewById(R.id.video_view);
        videoMask = (ImageView) view.findViewById(R.id.vieo_mask);
        textForVideoProof = (TextView) view.findViewById(R.id.tv_text_for_video_proof);
        // The text shown comes from the component, while the recording length is derived from
        // AuthBuilder.textForVideoProof.
        textForVideoProof.setText(mVedioComponent.getVideoText());
        this.progressView = view.findViewById(R.id.v_progress);
        // Registering the callback here means the preview starts only once the surface exists.
        this.videoView.getHolder().addCallback(mCallBack);
        this.avatar = view.findViewById(R.id.iv_mask_avatar);
        this.start = (TextView) view.findViewById(R.id.tv_start);
        this.record = (TextView) view.findViewById(R.id.tv_record);
        this.record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap records. A tap while recording finishes the clip, but only after 2
                // s. After the scan, a tap uploads the video, provided the face frame passed and
                // no upload is running.
                if (!isRecording && isRecordFinish && !isDetectFace) {//开始录制
                    startVideoRecord();
                } else if (isRecordFinish && isDetectFace) {//上传
                    // The progress bar's visibility acts as a busy flag: it is shown here and
                    // hidden in uploadUserVideo's onPostExecute, so repeated taps start only one
                    // upload.
                    if (isAuthPass && progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        uploadUserVideo();
                    }
                } else if (isRecording) {//录制完成
                    onVideoRecordFinish();
                }
            }
        });
        showAgree(view);
        checkParameter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recording is stopped here and the file finalized, but no face scan follows, because
        // detectFace is not called on this path.
        if (isRecording) {
            stopRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseCamera nulls the field, so calling it here after surfaceDestroyed has already run
        // does nothing more.
        releaseCamera();
    }

    @Override
    public void onPermissionSucceed() {
        // Retries the camera on the current surface, since openCamera gave up and returned null
        // while permissions were being requested.
        startCamera(this.videoView.getHolder());
    }

    /**
     * 启动相机
     */
    private void startCamera(SurfaceHolder holder) {
        // Opens the first front-facing camera found. If there is none, or openCamera returns null,
        // the method returns and no preview starts.
        int cameraCount = Camera.getNumberOfCameras();
        cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = openCamera(i);
                break;
            }
        }
        //启动前置摄像头失败，直接返回，避免后边逻辑出现崩溃
        if (camera == null) {
            return;
        }
        //设置预览图像旋转角度，以避免预览图像为颠倒状态
        camera.setDisplayOrientation((360 - cameraInfo.orientation) % 360);

        // recordParameters collects the focus mode and preview size and is applied further down;
        // parameters is only read for the supported sizes and the default preview size.
        Camera.Parameters recordParameters = camera.getParameters();

        List<String> focusModes = recordParameters.getSupportedFocusModes();
        // Continuous video focus is set only where the device lists it; otherwise the default
        // focus mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            recordParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        //获取摄像机的图像预览分辨率
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Sorts by ascending width so the scan below can stop at the first large enough size.
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o1.width - o2.width;
            }
        });

        // Sizes are scanned in ascending width. videoSize is taken from the first size of width
        // 176 (videoLevel 0) or 320 (videoLevel 1), and only if it appears before the loop stops
        // at the first non-square size at least 640 wide; else it is the smallest size.
        for (Camera.Size size : previewSizes) {
            if (videoSize == null) {
                if (AuthBuilder.videoLevel == 0 && size.width == 176) {
                    videoSize = size;
                } else if (AuthBuilder.videoLevel == 1 && size.width == 320) {
                    videoSize = size;
                }
            }
            // Example with videoLevel 1 and sizes 176x144, 320x240, 480x480, 640x480: videoSize
            // becomes 320x240, the square 480x480 is skipped, and previewSize becomes 640x480.
            if (size.width != size.height && size.width >= 640) {
                previewSize = size;
                break;
            }
        }
        if (videoSize == null) {
            videoSize = previewSizes.get(0);
        }
        if (previewSize == null) {
            previewSize = parameters.getPreviewSize();
        }
        recordParameters.setPreviewSize(previewSize.width, previewSize.height);

        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        // The view's height is its width times previewWidth/previewHeight; for width 1080 and
        // preview 640x480 this gives 1080 × 1.333 = 1440. A view not yet laid out has width 0,
        // which gives height 0.
        layoutParams.height = (int) (videoView.getWidth() * (previewSize.width / (previewSize.height * 1.0)));


        videoView.setLayoutParams(layoutParams);
        // Makes the surface buffer match the resized view.
        holder.setFixedSize(videoView.getWidth(), layoutParams.height);


        camera.setParameters(recordParameters);
        // A failure to attach the preview surface is only logged, and startPreview still runs.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    /**
     * 获取相机对象
     */
    private Camera openCamera(int cameraId) {
        // When PermissionTool.requestPermission returns true, no camera is opened and null comes
        // back, so startCamera stops early.
        if (PermissionTool.requestPermission(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE)) {
            return null;
        }
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            // If the camera's media server dies, the camera is released and reopened on the same
            // surface.
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                        releaseCamera();
                        startCamera(videoView.getHolder());
                    }
                }
            });
        } catch (Exception exception) {
            // Any failure to open shows a dialog with only the exit button (false) and returns
            // null.
            exception.printStackTrace();
            showMessage(getString(R.string.super_camera_permission_grant_denied), false);
        }

        return camera;
    }

    /**
     * 释放相机
     */
    private void releaseCamera() {
        // The preview is stopped before release, and the field is nulled so prepareVideoRecorder
        // and later release calls see no camera. If an exception is thrown, the field is not
        // cleared.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The UI switches to recording mode before the recorder is prepared. If prepareVideoRecorder
     * fails, it has already released the recorder and camera. If start throws, both are released
     * here.
     */
    private void startVideoRecord() {
        hideAgreeLayout();
        startRecordTime = System.currentTimeMillis();
        start.setVisibility(View.GONE);
        avatar.setVisibility(View.GONE);
        record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_red));
        if (prepareVideoRecorder()) {
            try {
                record.setText("");
                progressView.setScaleX(1.0f);
                progressView.setVisibility(View.VISIBLE);
                // Resetting isAuthPass means an earlier face upload cannot enable the upload of
                // this new clip.
                isDetectFace = false;
                isRecordFinish = false;
                isAuthPass = false;
                isRecording = true;
                onVideoRecording();
                mediaRecorder.start();
            } catch (IllegalStateException exception) {

                exception.printStackTrace();
                //开始录制失败，释放相关资源，显示初始状态
                releaseMediaRecorder();
                releaseCamera();
            }
        } else {
            // Prepare failed, so any recorder left behind is released. With mediaRecorder null,
            // this does nothing.
            releaseMediaRecorder();
        }

    }

    /**
     * The animator runs from 0 to 100 over videoTimeLimit ms and shrinks the progress bar's scale
     * as it goes; at 25 the scale is (100 - 25) / 100 = 0.75.
     */
    private void onVideoRecording() {
        valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(videoTimeLimit);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int percent = (int) animation.getAnimatedValue();
                progressView.setScaleX((100 - percent) / 100.0f);
                // The final animation frame yields 100, which ends the recording unless the user
                // has already stopped it.
                if (percent == 100) {
                    if (isRecording) {
                        onVideoRecordFinish();
                    }
                }

            }
        });
        valueAnimator.start();
    }

    /**
     * 录制完毕，开始进入视频检测阶段
     */
    private void onVideoRecordFinish() {
        // Taps before 2000 ms are ignored, matching releaseMediaRecorder, which skips stop() for
        // clips of 2000 ms or less.
        if (System.currentTimeMillis() - startRecordTime < 2000) {
            return;
        }
        // stopRecord must come first: it sets stopRecordTime and releases the recorder, which
        // closes the file before it is read.
        stopRecord();
        detectFace();
    }

    /**
     * 检测录制的视频是否达到相应的检测要求
     */
    private void detectFace() {
        // The views may be detached by now, so the UI update is skipped when the fragment is not
        // added.
        if (isAdded()) {
            textForVideoProof.setVisibility(View.INVISIBLE);
            record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_yellow));
            record.setText(getString(R.string.super_scanning));
        }
        // Set before playVideo so a recreated surface replays the clip instead of opening the
        // camera.
        isDetectFace = true;
        playVideo();


        // Samples one frame every 500 ms, from 500 ms up to the clip length. Each frame is
        // re-encoded as JPEG and decoded again before the face search, and the loop stops at the
        // first face. For a 3200 ms clip, frames at 0.5 s through 3.0 s are tried, six in all.
        new AsyncTask<Void, Void, Boolean>() {
            private int detect;
            private int notDetect;
            public Bitmap detectedBitmap;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);

                long videoTime = stopRecordTime - startRecordTime;

                long times = 500000;//设置从视频中每隔500ms取一帧进行分析
                long time;
                // Milliseconds become microseconds, the unit getFrameAtTime takes; 3200 ms becomes
                // 3,200,000.
                time = videoTime * 1000;
                boolean hasFace = false;
                long current = times;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // A clip shorter than 500 ms gives no samples, so hasFace stays false.
                while (current <= time) {
                    outputStream.reset();
                    // Frames the retriever cannot return are counted neither as detected nor as
                    // missed.
                    Bitmap bitmap = retriever.getFrameAtTime(current);
                    if (bitmap != null) {
                        outputStream.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        byte[] jpgArr = outputStream.toByteArray();
                        Bitmap detectBitmap = BitmapFactory.decodeByteArray(jpgArr, 0, jpgArr.length);
                        // Because the loop breaks on the first face, detect is at most 1; a face
                        // on the third readable sample gives detectPassPercent 1/3.
                        if (FaceUtil.findFaceInBitmap(detectBitmap) != null) {
                            detectedBitmap = bitmap;
                            detect++;
                            hasFace = true;
                            break;
                        } else {
                            notDetect++;
                        }
                    }
                    current += times;
                }
                outputStream.reset();

                // Mask frame from the clip's end, falling back to the face frame; both can be null
                // when no face was found.
                maskBitmap = retriever.getFrameAtTime(time);
                if(maskBitmap == null){
                    maskBitmap = detectedBitmap;
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // With no readable frames this is 0/0.0, which is NaN; NaN fails the less-than
                // test, so the no-face branch below handles it.
                detectPassPercent = detect / ((notDetect + detect) * 1.0);
                return hasFace;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The percentage branch is checked before the face result, so a face frame is
                // uploaded only when both pass.
                if (detectPassPercent < VIDEO_PASS_PERCENT) {
                    progressBar.setVisibility(View.GONE);
                    showMessage(getString(R.string.super_video_pass_percent_low));
                    record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                } else if (aBoolean) {
                    uploadUserPhoto(detectedBitmap);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage(getString(R.string.super_can_not_detect_face));
                    record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                }


            }
        }.execute();
    }

    /**
     * Non-cancelable dialog: exit finishes the host, and when isConfirmed is true a second button
     * restarts recording. Nothing is shown once the fragment is detached.
     */
    private void showMessage(String message, boolean isConfirmed) {
        if (!isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.super_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mHost.finish();
            }
        });
        if (isConfirmed) {
            builder.setPositiveButton(getString(R.string.super_record_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    restartVideoRecord();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMessage(String message) {
        showMessage(message, true);
    }

    /**
     * Stops the replay and resets the flags so the next tap records again; isAuthPass is cleared
     * later by startVideoRecord.
     */
    private void restartVideoRecord() {
        if (this.videoView.isPlaying()) {
            this.videoView.stopPlayback();
        }
        isDetectFace = false;
        isRecording = false;
        isRecordFinish = true;
        textForVideoProof.setVisibility(View.VISIBLE);
        startCamera(this.videoView.getHolder());
    }

    /**
     * The camera must be freed first, because the same surface now plays the file. The view's
     * height uses videoSize's ratio, so 320x240 at width 1080 gives 1440.
     */
    private void playVideo() {
        releaseCamera();
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.height = (int) (videoView.getWidth() * (videoSize.width / (videoSize.height * 1.0)));
        videoView.setLayoutParams(layoutParams);
        videoView.setVideoURI(Uri.parse("file://" + videoPath));
        // Restarting on completion loops the clip until the user acts.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });
        videoView.requestFocus();
        videoView.start();
    }


    /**
     * The bitmap is compressed at JPEG quality 100 on the calling thread, and only the network
     * upload runs in the background, with device parameters in the header.
     */
    private void uploadUserPhoto(Bitmap bitmap) {

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        new AsyncTask<Void, Void, BaseResponse>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                Map<String, String> headers = new HashMap<>();
                headers.put("header", DeviceUtil.INSTANCE.putParams(mHost).toString());
                return NetworkApi.INSTANCE.uploadImage(byteArrayOutputStream.toByteArray(), headers);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                if (response.isSuccess()) {
                    // The response is turned back into JSON and parsed as SendFileResponse to read
                    // the stored filename.
                    SendFileResponse sendFileResponse = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                    uploadUserPhotoBack(sendFileResponse);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage(getString(R.string.super_video_record_later));
                }
            }
        }.execute();

    }

    /**
     * Marks the face check as passed and relabels the button as upload, so the next tap reaches
     * uploadUserVideo.
     */
    private void uploadUserPhotoBack(SendFileResponse response) {
        userPhotoName = response.filename;
        isAuthPass = true;
        idsafeOrderid = null;
        record.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        record.setText(getString(R.string.super_upload));
    }

    /**
     * Builds the JSON body with the photo name, the component's text and the clip as Base64, then
     * posts it and returns the response to the host.
     */
    private void uploadUserVideo() {
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                VideoUploadBean videoUploadBean = new VideoUploadBean();
                videoUploadBean.body.living_photo = userPhotoName;
                videoUploadBean.body.video_text = mVedioComponent.getVideoText();
                try {
                    File file = new File(videoPath);
                    // The buffer is sized from file.length() cast to int. If reading fails, an
                    // empty Base64 string is sent instead.
                    byte[] videoByte = new byte[(int) file.length()];
                    FileInputStream fileInputStream = new FileInputStream(file);
                    fileInputStream.read(videoByte);
                    fileInputStream.close();
                    videoUploadBean.body.video = Base64.encodeToString(videoByte, Base64.DEFAULT);
                } catch (IOException e) {
                    e.printStackTrace();
                    videoUploadBean.body.video = Base64.encodeToString(new byte[0], Base64.DEFAULT);
                }

                String json = new Gson().toJson(videoUploadBean);
                return NetworkApi.INSTANCE.uploadVideo(mHost, json);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                // Runs whatever the response: the mask frame is shown, the busy flag cleared, and
                // the result handed to the host.
                setMask();
                progressBar.setVisibility(View.GONE);
                mHost.optionBack(6, response.toJson());
            }


        }.execute();

    }

    /**
     * The animator is cancelled first so its update listener cannot call onVideoRecordFinish
     * again. The stop time is stored before releaseMediaRecorder checks the elapsed time.
     */
    private void stopRecord() {
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        stopRecordTime = System.currentTimeMillis();
        releaseMediaRecorder();
        isRecording = false;
        isRecordFinish = true;
        progressView.setVisibility(View.INVISIBLE);
        record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
    }

    /**
     * The camera is unlocked before setCamera so the recorder can use it. Sources are set before
     * setProfile, as MediaRecorder requires. The low-quality profile is overridden to 384000
     * bit/s, videoSize frames and H.264 in MP4.
     */
    private boolean prepareVideoRecorder() {
        if (camera == null) {
            return false;
        }
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        camcorderProfile.videoBitRate = 384000;
        camcorderProfile.videoFrameWidth = videoSize.width;
        camcorderProfile.videoFrameHeight = videoSize.height;
        camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
        camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        mediaRecorder.setProfile(camcorderProfile);
        videoPath = getOutputMediaFile(MEDIA_TYPE_VIDEO).toString();
        mediaRecorder.setOutputFile(videoPath);
        // The recorder draws its preview on the same surface the camera was using.
        mediaRecorder.setPreviewDisplay(videoView.getHolder().getSurface());
        // Orientation hint is 360 minus (orientation * 3 mod 360), mod 360. For a front sensor at
        // 270 this gives 360 - 810 % 360 = 360 - 90 = 270; for 90 it gives 360 - 270 = 90; for 0, 0.
        mediaRecorder.setOrientationHint((360 - cameraInfo.orientation * 3 % 360) % 360);
        try {
            mediaRecorder.prepare();
            return true;
        } catch (Exception exception) {
            DebugLog.d("IllegalStateException preparing MediaRecorder: " + exception.getMessage());
            releaseMediaRecorder();
            releaseCamera();
            return false;
        }
    }

    /**
     * stop() runs only for recordings longer than 2000 ms. reset and release always follow, and
     * the camera is relocked so the app can use or release it again.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            long recordTime = System.currentTimeMillis() - startRecordTime;
            //如果录制时间长度比较短，在stop时便会出现异常
            if (recordTime > 2000) {
                mediaRecorder.stop();
            }

            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type) {

        // Files go to a MyCameraApp folder under the public Pictures directory; if the folder
        // cannot be created, null is returned.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                DebugLog.d("MyCameraApp failed to create directory");
                return null;
            }
        }


        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMAGE" + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VIDEO" + ".mp4");
        } else {
            return null;
        }
        // Names are fixed, so any existing file is deleted and the new recording replaces it.
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        return mediaFile;
    }

    /**
     * Integer division happens before the multiply: 20 characters give 20 / 3 = 6, so 6000 ms; 5
     * characters give 1000 ms, below 2000, so the limit stays at 2000. Empty or null text leaves
     * it unchanged.
     */
    private void calculateVideoTimeByTextLength() {
        long time = 0;
        if (!TextUtils.isEmpty(AuthBuilder.textForVideoProof)) {
            time = (AuthBuilder.textForVideoProof.length() / TEXT_PER_SECOND) * 1000;
        }
        videoTimeLimit = time > videoTimeLimit ? time : videoTimeLimit;
    }

    /**
     * 检查有没有设置参数，以进行不同的逻辑
     */
    private void checkParameter() {
        // A link order id takes precedence: the customer photo is uploaded only when no link order
        // id is set.
        VideoParameter videoParameter = VideoParameter.getInstance();
        if (videoParameter != null) {
            if (videoParameter.getLinkOrderid() != null) {
                linkOrderid = videoParameter.getLinkOrderid();
            } else if (videoParameter.getCustomerBitmap() != null) {
                uploadCustomerPhoto(videoParameter.getCustomerBitmap());
            }
        }
    }


    /**
     * 上传客户设置的照片
     */
    private void uploadCustomerPhoto(final Bitmap customerBitmap) {
        // Reads the bounds first to pick a scale, then decodes with inSampleSize of at least 4.
        // For 3000x2000, size is max(6, 4) = 6, and the decoder rounds 6 down to a power of two,
        // 4, giving 750x500.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        customerBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                Map<String, String> headers = new HashMap<>();
                headers.put("header", DeviceUtil.INSTANCE.putParams(mHost).toString());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                byte[] arr = Utils.bitmap2Bytes(customerBitmap);
                BitmapFactory.decodeByteArray(arr, 0, arr.length, options);
                // 小于500像素的图片不缩小，避免除以0
                int size = Math.max(1, Math.max(options.outHeight / 500, options.outWidth / 500));
                options.inJustDecodeBounds = false;
                options.outHeight = options.outHeight / size;
                options.outWidth = options.outWidth / size;
                // Math.max keeps the sample size at 4 or more for every image.
                options.inSampleSize = Math.max(4, size);
                Bitmap scaledBitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length, options);
                return NetworkApi.INSTANCE.uploadImage(Utils.bitmap2Bytes(scaledBitmap), headers);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                // On success the stored filename is kept; on failure the response goes straight
                // back to the host.
                if (response.isSuccess()) {
                    SendFileResponse sendFileResponse = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                    customerPhotoPath = sendFileResponse.filename;
                } else {
                    mHost.optionBack(6, response.toJson());
                }
            }
        }.execute();

    }
    /**
     * Recording is possible only after agreement; until then the button is disabled and the mask
     * covers the view.
     */
    @Override
    public void agreeChanged(boolean agree) {
        super.agreeChanged(agree);
        if (agree) {
            start.setText(R.string.super_video_read_tip);
            record.setEnabled(true);
            videoMask.setVisibility(View.GONE);
        } else {
            start.setText(R.string.super_no_agree);
            record.setEnabled(false);
            videoMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the scan produced no frame.
     */
    private void setMask(){
        if(maskBitmap!=null){
            videoMask.setImageBitmap(maskBitmap);
            videoMask.setVisibility(View.VISIBLE);
        }
    }
}
