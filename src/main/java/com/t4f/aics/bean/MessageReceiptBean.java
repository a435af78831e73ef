/*
 * The receipt inside a FEEDBACK frame, in the keys Message.message2JsonStr writes for it:
 * success, error_code and error_msg.
 */
package com.t4f.aics.bean;

import com.t4f.aics.utils.ErrorUtils;

import org.json.JSONObject;

public class MessageReceiptBean extends BaseBean {
    private int errorCode;
    private String errorMsg = "";

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Text that is not a JSON object gives a failed receipt.
     */
    public static MessageReceiptBean parseJSON(String content) {
        MessageReceiptBean bean = new MessageReceiptBean();
        try {
            JSONObject object = new JSONObject(content);
            bean.setSuccess(object.optBoolean("success"));
            bean.errorCode = object.optInt("error_code");
            bean.errorMsg = object.optString("error_msg");
            bean.setMsg(bean.errorMsg);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return bean;
    }
}
