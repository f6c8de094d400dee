/*
 * Parcelable holder of one flag, handable, written as the int 1 or 0 and read back as true only
 * for 1.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Opens the ID-card scan; handable shows the manual-entry button.
 */
public class OCRComponent implements Parcelable {
    /**
     * Set only by the constructor; there is no setter.
     */
    private boolean handable;

    public OCRComponent(boolean handable) {
        this.handable = handable;
    }

    public boolean isHandable() {
        return handable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(handable ? 1 : 0);
    }

    public static final Creator<OCRComponent> CREATOR = new Creator<OCRComponent>() {
        @Override
        public OCRComponent createFromParcel(Parcel in) {
            // Reads the single int that writeToParcel wrote.
            return new OCRComponent(in.readInt() == 1);
        }

        @Override
        public OCRComponent[] newArray(int size) {
            return new OCRComponent[size];
        }
    };
}
