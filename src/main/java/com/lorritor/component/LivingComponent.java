/*
 * Parcelable settings for the liveness screen: a list of action types, a count, a single flag and
 * whether voice is on. writeToParcel and CREATOR must keep the same field order: voice, single,
 * count, list size, then one ordinal per type.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.util.FVSdk;

import java.util.ArrayList;

/**
 * Opens the liveness check: the actions to draw from and how many, or a single blink.
 */
public class LivingComponent implements Parcelable {
    /**
     * Public, and defaults to true; the no-arg constructor leaves the other fields false, 0 and
     * null.
     */
    public boolean isVoiceEnable = true;
    private boolean single;
    private int livingCount;
    private ArrayList<FVSdk.FVLivingType> livingTypeArray;

    public LivingComponent() {
    }

    public LivingComponent(ArrayList<FVSdk.FVLivingType> livingTypeArray, int livingCount, boolean single) {
        this.livingTypeArray = livingTypeArray;
        this.livingCount = livingCount;
        this.single = single;
    }

    public boolean isSingle() {
        return single;
    }

    public int getLivingCount() {
        return livingCount;
    }

    public ArrayList<FVSdk.FVLivingType> getLivingTypeArray() {
        return livingTypeArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isVoiceEnable ? 1 : 0);
        dest.writeInt(single ? 1 : 0);
        dest.writeInt(livingCount);
        // A null list is written as size -1, so it reads back as null rather than as an empty
        // list. For example, two types write 2 and then their two ordinals.
        dest.writeInt(livingTypeArray == null ? -1 : livingTypeArray.size());
        if (livingTypeArray != null) {
            for (FVSdk.FVLivingType type : livingTypeArray) {
                // Types travel as enum ordinals, so both sides need the same FVLivingType order;
                // reordering the enum changes what a parcel reads back.
                dest.writeInt(type.ordinal());
            }
        }
    }

    public static final Creator<LivingComponent> CREATOR = new Creator<LivingComponent>() {
        @Override
        public LivingComponent createFromParcel(Parcel in) {
            LivingComponent component = new LivingComponent();
            component.isVoiceEnable = in.readInt() == 1;
            component.single = in.readInt() == 1;
            component.livingCount = in.readInt();
            int size = in.readInt();
            // Only a size of 0 or more builds a list; -1 leaves it null.
            if (size >= 0) {
                component.livingTypeArray = new ArrayList<FVSdk.FVLivingType>(size);
                for (int i = 0; i < size; i++) {
                    component.livingTypeArray.add(FVSdk.FVLivingType.values()[in.readInt()]);
                }
            }
            return component;
        }

        @Override
        public LivingComponent[] newArray(int size) {
            return new LivingComponent[size];
        }
    };
}
