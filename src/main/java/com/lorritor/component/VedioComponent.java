/*
 * Parcelable holder of the text for the video proof. The no-arg constructor copies
 * AuthBuilder.textForVideoProof as it is at that moment. The host must therefore set it before
 * creating the component, and later changes to AuthBuilder don't reach it.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.api.AuthBuilder;

/**
 * Opens the video proof with the text the user reads aloud.
 */
public class VedioComponent implements Parcelable {
    private String videoText;

    public VedioComponent() {
        this(AuthBuilder.textForVideoProof);
    }

    public VedioComponent(String videoText) {
        this.videoText = videoText;
    }

    public String getVideoText() {
        return videoText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString gives it back as null.
        dest.writeString(videoText);
    }

    public static final Creator<VedioComponent> CREATOR = new Creator<VedioComponent>() {
        @Override
        public VedioComponent createFromParcel(Parcel in) {
            return new VedioComponent(in.readString());
        }

        @Override
        public VedioComponent[] newArray(int size) {
            return new VedioComponent[size];
        }
    };
}
