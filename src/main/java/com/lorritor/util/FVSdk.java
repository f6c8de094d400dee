package com.lorritor.util;

public class FVSdk {

    /**
     * Liveness actions; the face value is the number the server knows each one by, valueOf() the
     * type number that the face SDK is set to.
     */
    public enum FVLivingType {
        FVLivingBlink, FVLivingSmile, FVLivingShake, FVLivingFaceToLeft, FVLivingFaceToRight;

        public int getFaceValue() {
            return ordinal() + 1;
        }

        public int valueOf() {
            return ordinal();
        }
    }
}
