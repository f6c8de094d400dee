package com.lorritor.b;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lorritor.component.OCRComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.net.NetworkApi;
import com.lorritor.net.TaskManager;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.BitmapUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter of the ID-card scan: uploads each side for OCR, keeps what was read, and hands the
 * result to the host once both sides are done.
 */
public class OcrPresenter {
    private final OcrView view;
    private final SuperActivity host;
    private final IDResponse idResponse = new IDResponse();
    private AsyncTask<Void, Void, BaseResponse> upload;
    private int backFailTimes;
    private long waitStart;

    public interface OcrView {
        void onWaiting(boolean isWaiting);

        void onUploadFailed(BaseResponse response);

        void onFrontSend(BaseResponse response);

        void onBackSend(BaseResponse response);

        long getExpendTime();

        void onConfigBack(BaseResponse response);
    }

    public OcrPresenter(OcrView view, SuperActivity host, OCRComponent component) {
        this.view = view;
        this.host = host;
    }

    /** Sets the start of the current wait; 0 clears it. */
    public void setWaitStart(long time) {
        waitStart = time;
    }

    /** Gives up the upload that is running. */
    public void cancelUpload() {
        if (upload != null) {
            upload.cancel(true);
            upload = null;
        }
        view.onWaiting(false);
    }

    /** Uploads the front and the face on it. */
    public void uploadFront(Bitmap front, Bitmap face) {
        send("front", front);
    }

    public void uploadBack(Bitmap back) {
        send("back", back);
    }

    /** Loads the scan settings. */
    public void loadConfig() {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return NetworkApi.INSTANCE.getOcrConfig(host);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                if (response.isSuccess()) {
                    view.onConfigBack(response);
                }
            }
        }.execute();
    }

    /** What was read so far. */
    public IDResponse getIdResponse() {
        return idResponse;
    }

    /** Failed reads of the back. */
    public int getBackFailTimes() {
        return backFailTimes;
    }

    /** Both sides are read: the host goes on to the confirmation. */
    public void finish() {
        host.onOcrFinished(idResponse);
    }

    /** The screen closes: the upload that is running is dropped. */
    public void release() {
        if (upload != null) {
            upload.cancel(true);
            upload = null;
        }
    }

    /** One upload at a time: a side detected again while its upload runs is not sent twice. */
    private void send(final String side, Bitmap card) {
        if (upload != null) {
            return;
        }
        final byte[] image = BitmapUtil.bitmap2Bytes(card);
        waitStart = System.currentTimeMillis();
        view.onWaiting(true);
        upload = new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return NetworkApi.INSTANCE.uploadOcr(host, side, image, view.getExpendTime());
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                upload = null;
                view.onWaiting(false);
                if ("900002".equals(response.getRet_code())) {
                    view.onUploadFailed(response);
                    return;
                }
                boolean front = "front".equals(side);
                if (response.isSuccess()) {
                    read(response);
                } else if (!front) {
                    backFailTimes++;
                }
                if (front) {
                    view.onFrontSend(response);
                } else {
                    view.onBackSend(response);
                }
            }
        }.execute();
    }

    private void read(BaseResponse response) {
        try {
            JSONObject fields = new JSONObject(response.toJson());
            idResponse.id_name = fields.optString("id_name", idResponse.id_name);
            idResponse.id_number = fields.optString("id_number", idResponse.id_number);
            idResponse.validity_period = fields.optString("validity_period", idResponse.validity_period);
        } catch (JSONException e) {
            // the answer was parsed once already
        }
    }
}
