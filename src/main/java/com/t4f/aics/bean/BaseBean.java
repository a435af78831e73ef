/*
 * Base of every result the screens receive: whether the request succeeded, and the server's
 * message.
 */
package com.t4f.aics.bean;

public class BaseBean {
    private boolean success;
    private String msg = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
