// Stand-in for com.lianlian.face.FaceInfo of the native face SDK (not served here): what FaceAr
// found in the last frame.
package com.lianlian.face;

public class FaceInfo {
    public int cameraTime;
    public int frameTime;
    public int faceX;
    public int faceY;
    public int faceSize;
    public boolean hasFace;
    public boolean isFaceToScreen;
    public String errorString;
}
