/*
 * Callback that reports the outcome of sending a Message.
 */
package com.t4f.aics.listener;

import com.t4f.aics.bean.Message;

public interface ISendMessageListener {
    void onResult(boolean isSuccess, String errorMessage, Message message);
}
