/*
 * Immutable captcha settings, built with the nested Builder and read by TDBindCaptcha. A timeOut
 * above 0 sets the request timeout, openLog turns on logging, and tapToClose lets a tap outside
 * close the dialog. partnerCode and appName go into each request. Fields left unset keep Java
 * defaults: null strings, false and 0.
 */
package cn.zenbedex.captchalib;

/**
 * 验证码配置
 */
public class CaptchaConfig {
    final String appName;
    final String partnerCode;
    final boolean tapToClose;
    final boolean openLog;
    /**
     * 0 or less leaves the timeout in Config unchanged.
     */
    final int timeOut;

    private CaptchaConfig(Builder builder) {
        appName = builder.appName;
        partnerCode = builder.partnerCode;
        tapToClose = builder.tapToClose;
        openLog = builder.openLog;
        timeOut = builder.timeOut;
    }

    public static class Builder {
        private String appName;
        private String partnerCode;
        private boolean tapToClose;
        private boolean openLog;
        private int timeOut;

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder partnerCode(String partnerCode) {
            this.partnerCode = partnerCode;
            return this;
        }

        public Builder tapToClose(boolean tapToClose) {
            this.tapToClose = tapToClose;
            return this;
        }

        public Builder openLog(boolean openLog) {
            this.openLog = openLog;
            return this;
        }

        public Builder timeOut(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public CaptchaConfig build() {
            return new CaptchaConfig(this);
        }
    }
}
