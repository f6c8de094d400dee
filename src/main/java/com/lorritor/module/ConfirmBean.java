package com.lorritor.module;

/**
 * Body of requestConfirm: the name the user corrected.
 */
public class ConfirmBean {
    public Body body = new Body();

    public static class Body {
        public String id_name;
    }
}
