package com.lorritor.module;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer, or an error of the SDK's own, as the JSON handed back to the host.
 */
public class BaseResponse {
    public static final String SUCCESS = "000000";

    public enum ResponseError {
        AUTHORITY_FAILD("900001", "未获得相机或存储权限"),
        NET_ERROR("900002", "网络异常"),
        OCR_TIME_OUT("900003", "身份证识别超时"),
        LIVE_OVER_TIMES("900004", "活体检测失败次数过多"),
        LIVE_FACE_OUT("900005", "人脸离开检测区域"),
        LIVE_TIME_OUT("900006", "活体检测超时");

        final String code;
        final String msg;

        ResponseError(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    private final JSONObject json;

    public BaseResponse(ResponseError error) {
        this(error.code, error.msg, "false");
    }

    public BaseResponse(String ret_code, String ret_msg, String result) {
        json = new JSONObject();
        try {
            json.put("ret_code", ret_code);
            json.put("ret_msg", ret_msg);
            json.put("result", result);
        } catch (JSONException e) {
            // put fails only on a null name
        }
    }

    private BaseResponse(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads a server answer; one that is not JSON counts as a network error.
     */
    public static BaseResponse fromJson(String body) {
        try {
            return new BaseResponse(new JSONObject(body));
        } catch (JSONException e) {
            return new BaseResponse(ResponseError.NET_ERROR);
        }
    }

    public String getRet_code() {
        return json.optString("ret_code");
    }

    public String getRet_msg() {
        return json.optString("ret_msg");
    }

    public boolean isSuccess() {
        return SUCCESS.equals(getRet_code());
    }

    public String toJson() {
        return json.toString();
    }
}
