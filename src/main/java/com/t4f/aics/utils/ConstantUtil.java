/*
 * Process-wide state of the customer-service screens. The host fills InitParams before it opens
 * a screen; the rest is shared between the screens and the WebSocket service.
 */
package com.t4f.aics.utils;

import com.t4f.aics.bean.Message;
import com.t4f.aics.listener.IGetMessageListener;
import com.t4f.aics.listener.IUnreadMessageCountListener;
import com.t4f.aics.websocket.WebSocketService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConstantUtil {

    /**
     * Set by the host before it opens a screen.
     */
    public static class InitParams {
        /**
         * HTTP address of the customer-service server, e.g. "https://host:port".
         */
        public static String serverUrl = "";
        public static String gameId = "";
        /**
         * Empty for a device account; a character account's token otherwise.
         */
        public static String accountToken = "";
        public static String udid = "";
        /**
         * The game's language, e.g. "en" or "zh-CN"; it also picks the screens' locale.
         */
        public static String gameLanguage = "";
        /**
         * WebSocket address of the server, fetched by CommonUtil.getAicsServerAddress when empty.
         */
        public static String aicsUrl = "";
    }

    public static boolean isLandscape = false;
    /**
     * Game name from the server's address reply; when set, it is the screens' default title.
     */
    public static String gameNameFromServer = "";

    /**
     * The service bound by the screen that started it; null until then.
     */
    public static WebSocketService webSocketService;
    /**
     * Gets every frame the service receives; the screen in front sets it.
     */
    public static IGetMessageListener getMessageListener;

    /**
     * Chat messages that arrive while a screen opened from the chat is in front; the chat adds
     * them when that screen returns.
     */
    public static final List<Message> tmpStashMessageList = new CopyOnWriteArrayList<>();
    /**
     * Id of the chat message whose form was just submitted, left for the chat by the form screen.
     */
    public static String tmpStashFormMessageId = "";

    public static IUnreadMessageCountListener unreadMessageCountListener;
    public static IUnreadMessageCountListener gameUnreadMessageCountListener;
}
