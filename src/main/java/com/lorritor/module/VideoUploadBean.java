/*
 * Carries an uploadVideo body: three string fields under body, created together with the bean.
 */
package com.lorritor.module;

/**
 * Body of uploadVideo.
 */
public class VideoUploadBean {
    public Body body = new Body();

    public static class Body {
        public String living_photo;
        public String video_text;
        public String video;
    }
}
