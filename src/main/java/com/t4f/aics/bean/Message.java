/*
 * Models one customer-service chat frame sent over a socket: player-side factories build outgoing
 * frames, and parseJSON turns incoming JSON back into objects. Factories fill a Message from
 * process-wide values in ConstantUtil.InitParams, either wrapping an OriginalMessageContent (whose
 * game id, content type, id and timestamp the Message copies) or carrying no content at all.
 * message2JsonStr writes the envelope keys game_id, type, source, content_type, content,
 * message_id, timestamp, form_id and is_committed, and parseJSON reads the same keys plus is_read,
 * recursing into history records. The content payload is its own JSON document built by
 * OriginalMessageContent from FormDetail, Rating and Files. Both directions catch their errors and
 * return partly filled results instead of throwing.
 */
package com.t4f.aics.bean;

import android.text.TextUtils;

import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder filled field by field by the factories and the parser. Game id, content type,
 * content, message id and timestamp have no setters, so they stay as the building factory or
 * parseJSON left them.
 */
public class Message extends BaseBean {


    /**
     * message type
     */
    private MessageType messageType;   // Message types, including chat, history chat records, chat records marked as read, etc.
    /**
     * message source
     */
    private MessageSource messageSource;  // player, customer service, system, AI, extra
    /**
     * 消息内容类型
     */
    private MessageContentType contentType;   // Message content type, including text, images, videos, etc.
    /**
     * game ID
     */
    private String gameId;
    /**
     * Ip of the message
     */
    private String ip;
    /**
     * 原始消息的内容
     */
    private OriginalMessageContent messageContent;  // original message content
    /**
     * message id
     */
    private String messageId;
    /**
     * message timestamp
     */
    private long timestamp;
    /**
     * Show time or not
     */
    private boolean isTimestampShown;
    /**
     * message id with form
     */
    private String messageIdWithForm;
    /**
     * Whether the form is submitted or not
     */
    private boolean isFormCommitted;
    /**
     * Whether the message has been read or not
     */
    private boolean isRead;
    /**
     * message delivery status
     */
    private MessageSendStatus sendStatus;  // message delivery status: none, sending, failed, sent
    /**
     * The receipt, parsed from feedback messages
     */
    private MessageReceiptBean messageReceiptBean;
    /**
     * Chat history list
     */
    private List<Message> historyMessageList;
    /**
     * Mark the list of messages as read
     */
    private List<Message> readMessageList;


    public String getGameId() {
        return gameId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public MessageContentType getContentType() {
        return contentType;
    }

    public OriginalMessageContent getMessageContent() {
        return messageContent;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Display flag only: no factory, parseJSON or message2JsonStr touches it, so it stays false
     * until a caller sets it.
     */
    public boolean isTimestampShown() {
        return isTimestampShown;
    }

    public void setTimestampShown(boolean timestampShown) {
        isTimestampShown = timestampShown;
    }

    /**
     * Read from and written to the envelope key "form_id"; createRatingWithFormId is the only
     * factory that sets it, so other outgoing messages carry null here.
     */
    public String getMessageIdWithForm() {
        return messageIdWithForm;
    }

    /**
     * Read from "is_committed" in parseJSON and written back under the same key by
     * message2JsonStr.
     */
    public boolean isFormCommitted() {
        return isFormCommitted;
    }

    public void setFormCommitted(boolean formCommitted) {
        isFormCommitted = formCommitted;
    }

    /**
     * Set only by parseJSON from "is_read"; message2JsonStr never writes it and there is no
     * setter.
     */
    public boolean isRead() {
        return isRead;
    }


    /**
     * Every factory starts at NONE, but parseJSON never assigns this field, so parsed messages
     * return null until a caller sets it.
     */
    public MessageSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(MessageSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }


    /**
     * Filled by parseJSON only when the type is FEEDBACK; otherwise null unless set by a caller.
     */
    public MessageReceiptBean getMessageReceiptBean() {
        return messageReceiptBean;
    }

    public void setMessageReceiptBean(MessageReceiptBean messageReceiptBean) {
        this.messageReceiptBean = messageReceiptBean;
    }

    /**
     * Non-null only on a parsed CHAT_RECORD message, where it is an empty list if "chat_records"
     * is missing.
     */
    public List<Message> getHistoryMessageList() {
        return historyMessageList;
    }

    /**
     * Set only by createChatReadMessage; message2JsonStr reads the ids from it when the type is
     * CHAT_READ.
     */
    public List<Message> getReadMessageList() {
        return readMessageList;
    }

    // use to send chat
    public static Message createMessageWithText(String content) {
        // Built as type CHAT, so message2JsonStr writes the text payload through
        // OriginalMessageContent.messageContent2JsonStr.
        return createCommonMessage(MessageType.CHAT, OriginalMessageContent.createMessageContentWithText(content));
    }


    /**
     * message2JsonStr sends the lower-cased constant name as "type" (CHAT_READ_ALL becomes
     * "chat_read_all"); parse2MessageType maps the strings back.
     */
    public enum MessageType {
        /**
         * Chat Message
         */
        CHAT,
        /**
         * history of chat
         */
        CHAT_RECORD,
        /**
         * mark as chat read
         */
        CHAT_READ,
        /**
         * mark all chats as read
         */
        CHAT_READ_ALL,
        /**
         * ping
         */
        PING,
        /**
         * Receipt
         */
        FEEDBACK,
        /**
         * parse2MessageType maps "chat_withdraw" here; in parseJSON it takes the final else
         * branch, so its content is parsed as an OriginalMessageContent.
         */
        CHAT_WITHDRAW,
        /**
         * create a work order message
         */
        CREATE_WORKORDER,
        /**
         * ip message
         */
        IP,
    }

    /**
     * where is the message originating from?
     */
    public enum MessageSource {
        /**
         * player
         */
        PLAYER,
        /**
         * Customer Service
         */
        CUSTOMER,
        /**
         * system
         */
        SYSTEM,
        /**
         * AI
         */
        AI,
        /**
         * No "source" string maps to EXTRA; parseJSON assigns it instead for FORM or RATING_SCORE
         * frames from SYSTEM in feedback, or from PLAYER otherwise.
         */
        EXTRA,
    }

    /**
     * The type of message content.
     */
    public enum MessageContentType {
        /**
         * Chat text message
         */
        CHAT_MESSAGE,
        /**
         * image
         */
        PIC,
        /**
         * video
         */
        VIDEO,
        /**
         * rate score
         */
        RATING_SCORE,
        /**
         * Request rating
         */
        RATING_REQUEST,
        /**
         * feedback form
         */
        FORM,
        /**
         * Request a feedback form
         */
        FORM_REQUEST,
    }

    /**
     * message delivery status
     */
    public enum MessageSendStatus {
        /**
         * Starting status given by both common factories.
         */
        NONE,
        SENDING,
        FAILED,
        SENT
    }

    /**
     * Yields content type PIC with a one-entry file list; the size and local path reach the Files
     * entry, but files2Json does not serialize either.
     */
    public static Message createMessageWithImage(String imageOrVideoName, String imageOrVideoSize, String localUrl, String thumbnailUrl,
                                                 String originalUrl, String thumbnailUrlCn, String originalUrlCn) {
        return createCommonMessage(MessageType.CHAT, OriginalMessageContent.createMessageContentWitImage(imageOrVideoName,
                imageOrVideoSize, localUrl, thumbnailUrl, originalUrl, thumbnailUrlCn, originalUrlCn));
    }

    /**
     * The description becomes the text content and is also passed in the Files file-size position,
     * next to the video name.
     */
    public static Message createMessageWithVideo(String videoName, String description, String localUrl, String thumbnailUrl,
                                                 String originalUrl, String thumbnailUrlCn, String originalUrlCn) {
        return createCommonMessage(MessageType.CHAT, OriginalMessageContent.createMessageContentWithVideo(videoName, description,
                localUrl, thumbnailUrl, originalUrl, thumbnailUrlCn, originalUrlCn));
    }

    /**
     * Content type RATING_SCORE; the tag ids, text and score go into a Rating inside the content.
     */
    public static Message createRatingWithScore(int[] ratingTagId, String content, int score) {
        return createCommonMessage(MessageType.CHAT, OriginalMessageContent.createMessageContentWithRating(ratingTagId, content, score));
    }

    /**
     * Two ids travel apart: messageIdWithForm sits on the Message and goes out as "form_id", while
     * formId sits in FormDetail inside the content.
     */
    public static Message createRatingWithFormId(String messageIdWithForm, String formId, String formTitle, String formShowId, String language, String content) {
        Message message = createCommonMessage(MessageType.CHAT, OriginalMessageContent.createMessageContentWithFormDetail(formId, formTitle,
                formShowId, language, content));
        // Set after the common factory returns, since createCommonMessage only copies values from
        // the content object.
        message.messageIdWithForm = messageIdWithForm;
        return message;
    }

    /**
     * Takes a caller-given timestamp instead of the current time, because message2JsonStr builds
     * the CHAT_RECORD content from this timestamp via HistoryMessageBean.
     */
    public static Message createHistoryMessage(long timestamp) {
        return createCommonMessageWithoutMessageContent(MessageType.CHAT_RECORD, timestamp);
    }

    public static Message createWorkOrderMessage() {
        return createCommonMessageWithoutMessageContent(MessageType.CREATE_WORKORDER, Utils.getRealTimeStamp());
    }

    /**
     * The address goes into a field with no getter; message2JsonStr writes it as the bare
     * "content" value for type IP.
     */
    public static Message createIpUploadMessage(String ip) {
        Message message = createCommonMessageWithoutMessageContent(MessageType.IP, Utils.getRealTimeStamp());
        message.ip = ip;
        return message;
    }

    public static Message createPingMessage() {
        return createCommonMessageWithoutMessageContent(MessageType.PING, Utils.getRealTimeStamp());
    }

    /**
     * The list is kept by reference and only read by message2JsonStr, so the ids sent are those
     * present at serialization time.
     */
    public static Message createChatReadMessage(List<Message> messageList) {
        Message message = createCommonMessageWithoutMessageContent(MessageType.CHAT_READ, Utils.getRealTimeStamp());
        message.readMessageList = messageList;
        return message;
    }

    public static Message createChatReadAllMessage() {
        return createCommonMessageWithoutMessageContent(MessageType.CHAT_READ_ALL, Utils.getRealTimeStamp());
    }

    /**
     * Used for frames with no payload: messageContent stays null, content type defaults to
     * CHAT_MESSAGE, source is PLAYER and the id is a fresh random UUID string.
     */
    private static Message createCommonMessageWithoutMessageContent(MessageType messageType, long timestamp) {
        Message message = new Message();
        message.gameId = ConstantUtil.InitParams.gameId;
        message.messageType = messageType;
        message.messageSource = MessageSource.PLAYER;
        message.contentType = MessageContentType.CHAT_MESSAGE;
        message.messageId = String.valueOf(UUID.randomUUID());
        message.timestamp = timestamp;
        message.sendStatus = MessageSendStatus.NONE;
        return message;
    }

    /**
     * The Message copies the content's game id, content type, message id and timestamp, so both
     * carry the same id and time, both set in createCommonMessageContent.
     */
    private static Message createCommonMessage(MessageType messageType, OriginalMessageContent originalMessageContent) {
        Message message = new Message();
        message.gameId = originalMessageContent.getGameId();
        message.messageType = messageType;
        message.messageSource = MessageSource.PLAYER;
        message.contentType = originalMessageContent.getMessageType();
        message.messageContent = originalMessageContent;
        message.messageId = originalMessageContent.getMessageId();
        message.timestamp = originalMessageContent.getTimestamp();
        message.sendStatus = MessageSendStatus.NONE;
        return message;
    }

    /**
     * Parses one socket frame. The Message is created before the try, so malformed JSON yields an
     * object whose fields stay null, false or 0; type decides which branch reads "content", and
     * the shared keys are read after the branches.
     */
    public static Message parseJSON(String socketMessage) {
        Message message = new Message();
        try {
            JSONObject socketMessageJsonObject = new JSONObject(socketMessage);
            message.gameId = socketMessageJsonObject.optString("game_id");
            // Missing keys give empty strings from optString, which the parse2 helpers turn into
            // their defaults: CHAT, PLAYER and CHAT_MESSAGE.
            MessageType messageTypeEnum = parse2MessageType(socketMessageJsonObject.optString("type"));
            message.messageType = messageTypeEnum;
            message.messageSource = parse2MessageSource(socketMessageJsonObject.optString("source"));
            message.contentType = parse2MessageContentType(socketMessageJsonObject.optString("content_type"));
            if (messageTypeEnum == MessageType.FEEDBACK) {
                // The receipt is parsed from "content" as a string; optString also returns a
                // nested object as its JSON text.
                message.messageReceiptBean = MessageReceiptBean.parseJSON(socketMessageJsonObject.optString("content"));
                if ((message.contentType == MessageContentType.FORM ||
                        message.contentType == MessageContentType.RATING_SCORE) &&
                        message.messageSource == MessageSource.SYSTEM) {
                    // For example, a feedback frame with source "SYSTEM" and content_type "FORM"
                    // ends with source EXTRA and keeps FORM as its content type.
                    message.messageSource = MessageSource.EXTRA;
                }
            } else if (messageTypeEnum == MessageType.CHAT_RECORD) {
                // Created even when "chat_records" is absent, so a CHAT_RECORD result always has a
                // non-null, possibly empty, history list.
                List<Message> messageList = new ArrayList<>();
                JSONArray listArray = socketMessageJsonObject.optJSONArray("chat_records");
                if (listArray != null) {
                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject object = listArray.optJSONObject(i);
                        // Each record is turned back into text and parsed by this same method, so
                        // it gets the same type dispatch, defaults and error handling as a
                        // top-level frame.
                        messageList.add(parseJSON(object.toString()));
                    }
                }
                message.historyMessageList = messageList;
            } else if (messageTypeEnum == MessageType.CHAT_READ ||
                    messageTypeEnum == MessageType.CHAT_READ_ALL ||
                    messageTypeEnum == MessageType.PING) {
                // these types carry no message content
            } else {
                // The source is remapped before the content is parsed, so for a player form or
                // rating frame only the envelope source becomes EXTRA while the content keeps its
                // own sender.
                if ((message.contentType == MessageContentType.FORM ||
                        message.contentType == MessageContentType.RATING_SCORE) &&
                        message.messageSource == MessageSource.PLAYER) {
                    message.messageSource = MessageSource.EXTRA;
                }
                // When "content" is missing, optString returns an empty string and the result is
                // an OriginalMessageContent with all fields unset.
                message.messageContent = OriginalMessageContent.parseJSON(socketMessageJsonObject.optString("content"));
            }
            // A plain substring test runs for every type; if the content holds "error_msg" but is
            // not valid JSON, the JSONException jumps to the catch and the id, timestamp and flag
            // reads below are skipped.
            if (socketMessageJsonObject.optString("content").contains("error_msg")) {
                message.setMsg(new JSONObject(socketMessageJsonObject.optString("content")).optString("error_msg", ""));
            }
            // Read after the branches, so a parsed message's id and timestamp come from the
            // envelope even when the content carries its own.
            message.messageId = socketMessageJsonObject.optString("message_id");
            message.timestamp = socketMessageJsonObject.optLong("timestamp");
            message.messageIdWithForm = socketMessageJsonObject.optString("form_id");
            message.isFormCommitted = socketMessageJsonObject.optBoolean("is_committed");
            message.isRead = socketMessageJsonObject.optBoolean("is_read");

        } catch (JSONException e) {
            // Fields assigned before the failing step are kept; the partly filled message is still
            // returned.
            ErrorUtils.printExceptionInfo(e);
        }
        return message;
    }

    /**
     * Matching is exact and lower-case; any other string, including an empty one, maps to CHAT, so
     * "create_workorder" and "ip" also come back as CHAT.
     */
    private static MessageType parse2MessageType(String messageTypeString) {
        switch (messageTypeString) {
            case "chat_record":
                return MessageType.CHAT_RECORD;
            case "chat_read":
                return MessageType.CHAT_READ;
            case "chat_read_all":
                return MessageType.CHAT_READ_ALL;
            case "ping":
                return MessageType.PING;
            case "feedback":
                return MessageType.FEEDBACK;
            case "chat_withdraw":
                return MessageType.CHAT_WITHDRAW;
            default:
                return MessageType.CHAT;

        }
    }

    // default generates a player's message
    private static MessageSource parse2MessageSource(String messageSourceString) {
        // Matching is exact and upper-case, the same spelling enum toString gives, so PLAYER, AI,
        // CUSTOMER and SYSTEM round-trip through message2JsonStr.
        switch (messageSourceString) {
            case "AI":
                return MessageSource.AI;
            case "CUSTOMER":
                return MessageSource.CUSTOMER;
            case "SYSTEM":
                return MessageSource.SYSTEM;
            default:
                return MessageSource.PLAYER;
        }
    }

    /**
     * Matches the upper-case enum names, so values written with toString read back unchanged;
     * unknown or empty strings map to CHAT_MESSAGE.
     */
    private static MessageContentType parse2MessageContentType(String messageContentType) {
        switch (messageContentType) {
            case "PIC":
                return MessageContentType.PIC;
            case "FORM":
                return MessageContentType.FORM;
            case "RATING_SCORE":
                return MessageContentType.RATING_SCORE;
            case "VIDEO":
                return MessageContentType.VIDEO;
            case "RATING_REQUEST":
                return MessageContentType.RATING_REQUEST;
            case "FORM_REQUEST":
                return MessageContentType.FORM_REQUEST;
            default:
                return MessageContentType.CHAT_MESSAGE;
        }
    }

    /**
     * Builds the envelope for sending. Only CHAT_RECORD, CHAT, CHAT_READ, FEEDBACK and IP get a
     * "content" key; any exception, such as a null type, source or content type, is caught and an
     * empty string is returned.
     */
    public static String message2JsonStr(Message msgBean) {
        try {
            JSONObject socketMessageJsonObject = new JSONObject();
            socketMessageJsonObject.put("game_id", msgBean.getGameId());
            socketMessageJsonObject.put("type", msgBean.getMessageType().toString().toLowerCase(Locale.US));
            socketMessageJsonObject.put("source", msgBean.getMessageSource().toString());
            socketMessageJsonObject.put("content_type", msgBean.getContentType().toString());
            if (msgBean.getMessageType() == MessageType.CHAT_RECORD) {
                // The history request content is derived only from this message's timestamp, the
                // one given to createHistoryMessage.
                socketMessageJsonObject.put("content", HistoryMessageBean.createHistoryMessageStr(msgBean.getTimestamp()));
            } else if (msgBean.getMessageType() == MessageType.CHAT) {
                // The payload goes in as a string of JSON, not a nested object, and an empty
                // string if OriginalMessageContent.messageContent2JsonStr fails.
                socketMessageJsonObject.put("content", OriginalMessageContent.messageContent2JsonStr(msgBean.getMessageContent()));
            } else if (msgBean.getMessageType() == MessageType.CHAT_READ) {
                // Requires a read list: a message from another factory has null here, the call
                // throws inside the try, and the method returns an empty string.
                JSONArray array = new JSONArray();
                for (int i = 0; i < msgBean.getReadMessageList().size(); i++) {
                    array.put(msgBean.getReadMessageList().get(i).getMessageId());
                }
                JSONObject contentJsonObject = new JSONObject();
                contentJsonObject.put("messageIds", array);
                // As in the CHAT branch, the content is stored as JSON text, here holding a single
                // "messageIds" array of the listed messages' ids.
                socketMessageJsonObject.put("content", contentJsonObject.toString());
            } else if (msgBean.getMessageType() == MessageType.FEEDBACK) {
                JSONObject contentJsonObject = new JSONObject();
                contentJsonObject.put("success", true);
                contentJsonObject.put("error_code", 0);
                contentJsonObject.put("error_msg", "");
                // Unlike the other branches, this content is a nested JSONObject reporting success
                // with error code 0 and an empty error message.
                socketMessageJsonObject.put("content", contentJsonObject);
            } else if (msgBean.getMessageType() == MessageType.IP) {
                socketMessageJsonObject.put("content", msgBean.ip);
            }
            socketMessageJsonObject.put("message_id", msgBean.getMessageId());
            socketMessageJsonObject.put("timestamp", msgBean.getTimestamp());
            // With org.json on Android, putting a null value removes the key, so messages without
            // a form id go out with no "form_id" key.
            socketMessageJsonObject.put("form_id", msgBean.getMessageIdWithForm());
            socketMessageJsonObject.put("is_committed", msgBean.isFormCommitted());
            return socketMessageJsonObject.toString();

        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        // Reached only after an exception; callers get an empty string, not null, and must check
        // for it before sending.
        return "";
    }

    /**
     * The payload carried inside the envelope's "content" key. Factories fill it from
     * ConstantUtil.InitParams and the current time; parseJSON and messageContent2JsonStr map it to
     * and from camel-case keys.
     */
    public static class OriginalMessageContent {
        private String gameId;
        /**
         * Always PLAYER for locally built content; read from and written to "sender".
         */
        private MessageSource sender;
        private MessageContentType messageType;
        /**
         * "device" when InitParams.accountToken is empty, otherwise "character", as set by
         * createCommonMessageContent.
         */
        private String accountType;
        private String content;
        /**
         * Filled only for device accounts; for character accounts it stays null and is dropped
         * from the serialized JSON.
         */
        private String udid;
        /**
         * Set to an empty string for character accounts, otherwise null; it travels under the key
         * "charateId", spelled the same in both directions.
         */
        private String characterId;
        private String inGameLanguage;
        private String avatarUrl;
        private FormDetail formDetail;
        private Rating rating;
        private List<Files> files;
        /**
         * Taken from Utils.getRealTimeStamp at creation and copied onto the owning Message by
         * createCommonMessage.
         */
        private long timestamp;
        /**
         * A random UUID string that also becomes the owning Message's id.
         */
        private String messageId;

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getContent() {
            return content;
        }

        public MessageContentType getMessageType() {
            return messageType;
        }

        public MessageSource getSender() {
            return sender;
        }

        public String getGameId() {
            return gameId;
        }

        public String getAccountType() {
            return accountType;
        }

        public String getUdid() {
            return udid;
        }

        public String getCharacterId() {
            return characterId;
        }

        public String getInGameLanguage() {
            return inGameLanguage;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getMessageId() {
            return messageId;
        }

        public FormDetail getFormDetail() {
            return formDetail;
        }

        public Rating getRating() {
            return rating;
        }

        public List<Files> getFiles() {
            return files;
        }

        /**
         * Plain text payload with content type CHAT_MESSAGE.
         */
        public static OriginalMessageContent createMessageContentWithText(String content) {
            OriginalMessageContent originalMessageContent = createCommonMessageContent(MessageContentType.CHAT_MESSAGE);
            originalMessageContent.content = content;
            return originalMessageContent;
        }

        /**
         * Wraps one file in a new list; imageSize goes into fileSize and localUrl into the local
         * path, neither of which files2Json writes out.
         */
        public static OriginalMessageContent createMessageContentWitImage(String imageName, String imageSize, String localUrl, String thumbnailUrl, String url, String thumbnailUrlCn, String urlCn) {
            OriginalMessageContent originalMessageContent = createCommonMessageContent(MessageContentType.PIC);
            List<OriginalMessageContent.Files> list = new ArrayList<>();
            list.add(new OriginalMessageContent.Files(imageName, imageSize, localUrl, thumbnailUrl, url, thumbnailUrlCn, urlCn));
            originalMessageContent.files = list;
            return originalMessageContent;
        }

        /**
         * The description fills both the text content and the second Files argument, the file-size
         * position.
         */
        public static OriginalMessageContent createMessageContentWithVideo(String videoName, String description, String localUrl, String thumbnailUrl, String url, String thumbnailUrlCn, String urlCn) {
            OriginalMessageContent originalMessageContent = createCommonMessageContent(MessageContentType.VIDEO);
            originalMessageContent.content = description;
            List<OriginalMessageContent.Files> list = new ArrayList<>();
            list.add(new OriginalMessageContent.Files(videoName, description, localUrl, thumbnailUrl, url, thumbnailUrlCn, urlCn));
            originalMessageContent.files = list;
            return originalMessageContent;
        }

        /**
         * Only the rating is set; content stays null and is dropped from the JSON output.
         */
        public static OriginalMessageContent createMessageContentWithRating(int[] ratingTagId, String ratingContent, int ratingScore) {
            OriginalMessageContent originalMessageContent = createCommonMessageContent(MessageContentType.RATING_SCORE);
            originalMessageContent.rating = new OriginalMessageContent.Rating(ratingTagId, ratingContent, ratingScore);
            return originalMessageContent;
        }

        /**
         * Only the form detail is set; content stays null here, the reply text living in
         * FormDetail instead.
         */
        public static OriginalMessageContent createMessageContentWithFormDetail(String formId, String formTitle, String formShowId, String language, String content) {
            OriginalMessageContent originalMessageContent = createCommonMessageContent(MessageContentType.FORM);
            originalMessageContent.formDetail = new OriginalMessageContent.FormDetail(formId, formTitle, formShowId, language, content);
            return originalMessageContent;
        }

        /**
         * Shared base for all payload factories, reading game id, account token, udid and game
         * language from InitParams each time it is called.
         */
        private static OriginalMessageContent createCommonMessageContent(MessageContentType messageType) {
            OriginalMessageContent originalMessageContent = new OriginalMessageContent();
            originalMessageContent.messageType = messageType;
            originalMessageContent.sender = MessageSource.PLAYER;
            originalMessageContent.gameId = ConstantUtil.InitParams.gameId;
            // Both checks test the same condition, so exactly one of udid and characterId is
            // assigned: an empty token gives "device" plus the udid, any token gives "character"
            // plus an empty character id.
            if (TextUtils.isEmpty(ConstantUtil.InitParams.accountToken)) {
                originalMessageContent.accountType = "device";
            } else {
                originalMessageContent.accountType = "character";
            }
            if (TextUtils.isEmpty(ConstantUtil.InitParams.accountToken)) {
                originalMessageContent.udid = ConstantUtil.InitParams.udid;
            } else {
                originalMessageContent.characterId = "";
            }
            originalMessageContent.inGameLanguage = ConstantUtil.InitParams.gameLanguage;
            originalMessageContent.timestamp = Utils.getRealTimeStamp();
            // Each payload gets a new random id, which createCommonMessage then copies onto the
            // Message.
            originalMessageContent.messageId = String.valueOf(UUID.randomUUID());
            return originalMessageContent;
        }

        /**
         * Parses the inner payload; null or empty input returns an object with every field unset,
         * including messageType, and any exception returns the partly filled object.
         */
        public static OriginalMessageContent parseJSON(String messageContent) {
            OriginalMessageContent originalMessageContent = new OriginalMessageContent();
            try {
                if (TextUtils.isEmpty(messageContent)) {
                    return originalMessageContent;
                }
                JSONObject jsonObject = new JSONObject(messageContent);
                originalMessageContent.content = jsonObject.optString("content");
                originalMessageContent.messageType = parse2MessageContentType(jsonObject.optString("messageType"));
                if (originalMessageContent.messageType == MessageContentType.RATING_REQUEST) {
                    // A rating request's text is replaced by the fixed key "go_to_evaluate",
                    // whatever "content" held.
                    originalMessageContent.content = "go_to_evaluate";
                }
                originalMessageContent.sender = parse2MessageSource(jsonObject.optString("sender"));
                originalMessageContent.gameId = jsonObject.optString("gameId");
                originalMessageContent.accountType = jsonObject.optString("accountType");
                originalMessageContent.udid = jsonObject.optString("udid");
                // Reads the same "charateId" key that messageContent2JsonStr writes.
                originalMessageContent.characterId = jsonObject.optString("charateId");
                originalMessageContent.inGameLanguage = jsonObject.optString("inGameLanguage");
                originalMessageContent.timestamp = jsonObject.optLong("timestamp");
                originalMessageContent.messageId = jsonObject.optString("messageId");
                // Optional sub-objects stay null when their key is absent or not a JSON object.
                JSONObject formDetailObject = jsonObject.optJSONObject("formDetail");
                if (formDetailObject != null) {
                    originalMessageContent.formDetail = FormDetail.parseJSON(formDetailObject);
                }
                JSONObject ratingObject = jsonObject.optJSONObject("rating");
                if (ratingObject != null) {
                    originalMessageContent.rating = Rating.parseJSON(ratingObject);
                }
                // A present "files" array always yields a list, empty if no element is an object.
                JSONArray files = jsonObject.optJSONArray("files");
                if (files != null) {
                    originalMessageContent.files = OriginalMessageContent.Files.parseJSON(files);
                }
                return originalMessageContent;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return originalMessageContent;
        }

        /**
         * Writes the payload in the same camel-case keys parseJSON reads; null fields are dropped
         * from the output, and on any exception an empty string is returned.
         */
        public static String messageContent2JsonStr(OriginalMessageContent originalMessageContent) {
            try {
                JSONObject object = new JSONObject();
                object.put("content", originalMessageContent.getContent());
                object.put("messageType", originalMessageContent.getMessageType().toString());
                // The sender is stored as the enum itself; parse2MessageSource reads it back by
                // its upper-case name.
                object.put("sender", originalMessageContent.getSender());
                object.put("gameId", originalMessageContent.getGameId());
                object.put("accountType", originalMessageContent.getAccountType());
                object.put("udid", originalMessageContent.getUdid());
                object.put("charateId", originalMessageContent.getCharacterId());
                object.put("inGameLanguage", originalMessageContent.getInGameLanguage());
                object.put("timestamp", originalMessageContent.getTimestamp());
                object.put("messageId", originalMessageContent.getMessageId());

                // Form detail and rating are written as nested JSON objects, unlike the envelope,
                // which stores this whole payload as a string.
                if (originalMessageContent.getFormDetail() != null) {
                    object.put("formDetail", FormDetail.formDetail2Json(originalMessageContent.getFormDetail()));
                }
                if (originalMessageContent.getRating() != null) {
                    object.put("rating", Rating.rating2Json(originalMessageContent.getRating()));
                }
                // The files array is added only when the list is non-empty, so an empty list and a
                // null list both leave out the "files" key.
                List<Files> fileList = originalMessageContent.getFiles();
                if (fileList != null && fileList.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < fileList.size(); i++) {
                        array.put(Files.files2Json(fileList.get(i)));
                    }
                    object.put("files", array);
                }
                return object.toString();
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return "";
        }

        /**
         * Immutable form reply details; the constructor is its only way to set values.
         */
        public static class FormDetail {
            private final String formId;
            private final String title;
            private final String formShowId;
            private final String language;
            private final String formReplyContent;

            public FormDetail(String formId, String title, String formShowId, String language, String formReplyContent) {
                this.formId = formId;
                this.title = title;
                this.formShowId = formShowId;
                this.language = language;
                this.formReplyContent = formReplyContent;
            }

            public String getFormId() {
                return formId;
            }

            public String getTitle() {
                return title;
            }

            public String getFormShowId() {
                return formShowId;
            }

            public String getLanguage() {
                return language;
            }

            public String getFormReplyContent() {
                return formReplyContent;
            }

            /**
             * Missing keys become empty strings, so a parsed FormDetail never holds nulls.
             */
            public static FormDetail parseJSON(JSONObject jsonObject) {
                return new FormDetail(jsonObject.optString("formId"),
                        jsonObject.optString("title"),
                        jsonObject.optString("formShowId"),
                        jsonObject.optString("language"),
                        jsonObject.optString("formReplyContent"));
            }

            /**
             * A null argument returns null, which leaves out the key when the result is put into a
             * JSONObject.
             */
            public static JSONObject formDetail2Json(FormDetail formDetail) {
                if (formDetail == null) {
                    return null;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("formId", formDetail.getFormId());
                    jsonObject.put("title", formDetail.getTitle());
                    jsonObject.put("formShowId", formDetail.getFormShowId());
                    jsonObject.put("language", formDetail.getLanguage());
                    jsonObject.put("formReplyContent", formDetail.getFormReplyContent());
                    return jsonObject;
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
                return null;
            }
        }

        /**
         * One attached image or video: remote URLs plus the Cn variants, and a name, with size and
         * local path kept only on the device side.
         */
        public static class Files {
            private String name;   // 文件名
            private String fileSize;  // 文件大小
            /**
             * Neither the local path nor the file size is serialized, and both are empty strings
             * after parsing.
             */
            private String localUrl;  // 图片的本地路径
            private String thumbnailUrl;  // 缩略图链接
            private String url;  // 原图链接
            private String thumbnailUrlCn;  // 缩略图链接 Cn
            private String urlCn;  // 原图链接 Cn

            public Files(String name, String fileSize, String localUrl, String thumbnailUrl, String url, String thumbnailUrlCn, String urlCn) {
                this.name = name;
                this.fileSize = fileSize;
                this.localUrl = localUrl;
                this.thumbnailUrl = thumbnailUrl;
                this.url = url;
                this.thumbnailUrlCn = thumbnailUrlCn;
                this.urlCn = urlCn;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setFileSize(String fileSize) {
                this.fileSize = fileSize;
            }

            public void setLocalUrl(String localUrl) {
                this.localUrl = localUrl;
            }

            public void setThumbnailUrl(String thumbnailUrl) {
                this.thumbnailUrl = thumbnailUrl;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setThumbnailUrlCn(String thumbnailUrlCn) {
                this.thumbnailUrlCn = thumbnailUrlCn;
            }

            public void setUrlCn(String urlCn) {
                this.urlCn = urlCn;
            }


            public String getName() {
                return name;
            }

            public String getFileSize() {
                return fileSize;
            }

            public String getLocalUrl() {
                return localUrl;
            }

            public String getThumbnailUrl() {
                return thumbnailUrl;
            }

            public String getUrl() {
                return url;
            }

            public String getThumbnailUrlCn() {
                return thumbnailUrlCn;
            }

            public String getUrlCn() {
                return urlCn;
            }

            /**
             * Elements that are not JSON objects are skipped, so the list can be shorter than the
             * array.
             */
            public static List<Files> parseJSON(JSONArray filesJSONArray) {
                List<Files> list = new ArrayList<>();
                for (int i = 0; i < filesJSONArray.length(); i++) {
                    JSONObject fileObject = filesJSONArray.optJSONObject(i);
                    if (fileObject != null) {
                        // Size and local path come back as empty strings because files2Json never
                        // writes them.
                        list.add(new Files(fileObject.optString("name"),
                                "",
                                "",
                                fileObject.optString("thumbnailUrl"),
                                fileObject.optString("url"),
                                fileObject.optString("thumbnailUrlCn"),
                                fileObject.optString("urlCn")
                        ));
                    }
                }
                return list;
            }

            /**
             * Writes only the name and the four URLs; a null entry returns null.
             */
            public static JSONObject files2Json(Files file) {
                if (file == null) {
                    return null;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", file.getName());
                    jsonObject.put("thumbnailUrl", file.getThumbnailUrl());
                    jsonObject.put("url", file.getUrl());
                    jsonObject.put("thumbnailUrlCn", file.getThumbnailUrlCn());
                    jsonObject.put("urlCn", file.getUrlCn());
                    return jsonObject;
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
                return null;
            }
        }

        /**
         * Immutable rating: tag ids, free text and score; the tag array is stored as passed, not
         * copied.
         */
        public static class Rating {
            private final int[] ratingTagId;
            private final String ratingContent;
            private final int ratingScore;

            public Rating(int[] ratingTagId, String ratingContent, int ratingScore) {
                this.ratingTagId = ratingTagId;
                this.ratingContent = ratingContent;
                this.ratingScore = ratingScore;
            }

            public int[] getRatingTagId() {
                return ratingTagId;
            }

            public String getRatingContent() {
                return ratingContent;
            }

            public int getRatingScore() {
                return ratingScore;
            }

            /**
             * Reads ratingTagId as the array that rating2Json writes; a single int is wrapped in a
             * one-element array, and a missing or non-numeric value gives {0}.
             */
            public static Rating parseJSON(JSONObject ratingObject) {
                JSONArray tags = ratingObject.optJSONArray("ratingTagId");
                int[] ratingTagId = tags == null ? new int[]{ratingObject.optInt("ratingTagId")} : new int[tags.length()];
                for (int i = 0; tags != null && i < tags.length(); i++) {
                    ratingTagId[i] = tags.optInt(i);
                }
                return new Rating(ratingTagId,
                        ratingObject.optString("ratingContent"),
                        ratingObject.optInt("ratingScore")
                );
            }

            /**
             * Writes the tag ids as a JSON array; a null tag array throws inside the try, so null
             * is returned and the "rating" key is left out.
             */
            public static JSONObject rating2Json(Rating rating) {
                if (rating == null) {
                    return null;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < rating.getRatingTagId().length; i++) {
                        array.put(rating.getRatingTagId()[i]);
                    }
                    jsonObject.put("ratingTagId", array);
                    jsonObject.put("ratingContent", rating.getRatingContent());
                    jsonObject.put("ratingScore", rating.getRatingScore());
                    return jsonObject;
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
                return null;
            }
        }
    }

}
