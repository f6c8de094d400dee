/*
 * Carries a submitLiving body as public string fields under body, which is created with the bean
 * so callers can fill it at once.
 */
package com.lorritor.module;

/**
 * Body of submitLiving.
 */
public class SuperBean {
    public Body body = new Body();

    public static class Body {
        public String living_photo;
        public String action_history;
        public String action_photo;
        public String sdk_expend_time;
        public String expend_time;
        public String fail_times;
    }
}
