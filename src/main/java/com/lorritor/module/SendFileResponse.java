package com.lorritor.module;

/**
 * Answer to an upload: the name the server stored the file under.
 */
public class SendFileResponse {
    public String ret_code;
    public String ret_msg;
    public String filename;
}
