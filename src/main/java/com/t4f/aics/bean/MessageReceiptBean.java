/*
 * The receipt inside a FEEDBACK frame, in the keys Message.message2JsonStr writes for it:
 * success and error_msg (error_code is not read). The receipt for a rating also carries the rating.
 */
package com.t4f.aics.bean;

import com.t4f.aics.utils.ErrorUtils;

import org.json.JSONObject;

public class MessageReceiptBean extends BaseBean {
    private String errorMsg = "";
    private Message.OriginalMessageContent.Rating rating;

    public String getErrorMsg() {
        return errorMsg;
    }

    public Message.OriginalMessageContent.Rating getRating() {
        return rating;
    }

    /**
     * Text that is not a JSON object gives a failed receipt.
     */
    public static MessageReceiptBean parseJSON(String content) {
        MessageReceiptBean bean = new MessageReceiptBean();
        try {
            JSONObject object = new JSONObject(content);
            bean.setSuccess(object.optBoolean("success"));
            bean.errorMsg = object.optString("error_msg");
            JSONObject rating = object.optJSONObject("rating");
            if (rating != null) {
                bean.rating = Message.OriginalMessageContent.Rating.parseJSON(rating);
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return bean;
    }
}
