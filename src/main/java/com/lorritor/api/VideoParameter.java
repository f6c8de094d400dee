package com.lorritor.api;

import android.graphics.Bitmap;

/**
 * Optional input of the video proof: an earlier order to link to, or the customer's own photo.
 */
public class VideoParameter {
    private static VideoParameter instance;
    private String linkOrderid;
    private Bitmap customerBitmap;

    public static VideoParameter getInstance() {
        return instance;
    }

    public static void setInstance(VideoParameter parameter) {
        instance = parameter;
    }

    public String getLinkOrderid() {
        return linkOrderid;
    }

    public void setLinkOrderid(String linkOrderid) {
        this.linkOrderid = linkOrderid;
    }

    public Bitmap getCustomerBitmap() {
        return customerBitmap;
    }

    public void setCustomerBitmap(Bitmap customerBitmap) {
        this.customerBitmap = customerBitmap;
    }
}
