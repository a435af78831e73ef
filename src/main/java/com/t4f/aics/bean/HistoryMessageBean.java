/*
 * The content of a chat_record request: the time before which the history is asked for.
 */
package com.t4f.aics.bean;

import com.t4f.aics.utils.ErrorUtils;

import org.json.JSONObject;

public class HistoryMessageBean {

    public static String createHistoryMessageStr(long timestamp) {
        try {
            return new JSONObject().put("timestamp", timestamp).toString();
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return "";
    }
}
