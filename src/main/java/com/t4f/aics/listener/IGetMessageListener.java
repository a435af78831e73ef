/*
 * Receives every frame that the WebSocket service gets from the server, parsed into a Message.
 * Only one screen holds it at a time, in ConstantUtil.getMessageListener.
 */
package com.t4f.aics.listener;

import com.t4f.aics.bean.Message;

public interface IGetMessageListener {
    void onGetMessage(Message message);
}
