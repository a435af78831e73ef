/*
 * Checks that each Message factory builds a frame that parses back with its type, source and
 * content intact, and that frames coming from the server (receipts, chat records, withdrawals,
 * rating requests) parse into the expected fields. Both tests go through Message.message2JsonStr
 * and Message.parseJSON. The factories copy the static ConstantUtil.InitParams values into every
 * frame, so setUp fixes them before each test instead of relying on what an earlier test left
 * behind.
 */
package com.t4f.aics.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4f.aics.bean.Message.MessageContentType;
import com.t4f.aics.bean.Message.MessageSource;
import com.t4f.aics.bean.Message.MessageType;
import com.t4f.aics.utils.ConstantUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The frame rules the chat rests on. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * The gameId fixed here is what roundTrip expects back as "game-7", and the udid is what the
     * text frame is expected to carry; the token is left empty for the text case, which is
     * expected to report accountType "device".
     */
    @Before
    public void setUp() {
        ConstantUtil.InitParams.gameId = "game-7";
        ConstantUtil.InitParams.udid = "device-1";
        ConstantUtil.InitParams.accountToken = "";
        ConstantUtil.InitParams.gameLanguage = "en";
    }

    /**
     * Serializes and re-parses in one step and checks only the fields every frame shares,
     * returning the parsed copy so each caller can check its own type-specific fields.
     */
    private static Message roundTrip(Message message) {
        Message parsed = Message.parseJSON(Message.message2JsonStr(message));
        assertEquals(message.getMessageId(), parsed.getMessageId());
        assertEquals(message.getTimestamp(), parsed.getTimestamp());
        assertEquals("game-7", parsed.getGameId());
        return parsed;
    }

    @Test
    public void eachFactoryRoundTripsThroughItsFrame() throws Exception {
        // A plain text message goes out as a CHAT frame from the PLAYER, with the device identity
        // from InitParams inside its content.
        Message text = roundTrip(Message.createMessageWithText("hello"));
        assertEquals(MessageType.CHAT, text.getMessageType());
        assertEquals(MessageSource.PLAYER, text.getMessageSource());
        assertEquals("hello", text.getMessageContent().getContent());
        assertEquals("device", text.getMessageContent().getAccountType());
        assertEquals("device-1", text.getMessageContent().getUdid());

        // The arguments are name, size, local path and then four URLs in the order thumbnail, url,
        // thumbnail-cn and url-cn.
        Message image = roundTrip(Message.createMessageWithImage("a.png", "1 KB", "/local/a.png", "t", "u", "tc", "uc"));
        assertEquals(MessageContentType.PIC, image.getContentType());
        Message.OriginalMessageContent.Files file = image.getMessageContent().getFiles().get(0);
        // After the round trip only the name and the four URLs come back; the size "1 KB" and the
        // local path "/local/a.png" read back as empty strings.
        assertEquals(Arrays.asList("a.png", "", "", "t", "u", "tc", "uc"), Arrays.asList(file.getName(), file.getFileSize(),
                file.getLocalUrl(), file.getThumbnailUrl(), file.getUrl(), file.getThumbnailUrlCn(), file.getUrlCn()));
        Message video = roundTrip(Message.createMessageWithVideo("v.mp4", "2 MB", "/local/v.mp4", "t", "u", "tc", "uc"));
        assertEquals(MessageContentType.VIDEO, video.getContentType());
        // For video the size string is expected in the content text instead, so "2 MB" survives
        // where the image's "1 KB" did not.
        assertEquals("2 MB", video.getMessageContent().getContent());

        // Tag ids {2, 3}, comment "slow" and score 3: the outer frame reports source EXTRA while
        // the content still names PLAYER as sender.
        Message rating = roundTrip(Message.createRatingWithScore(new int[]{2, 3}, "slow", 3));
        assertEquals(MessageSource.EXTRA, rating.getMessageSource());
        assertEquals(MessageSource.PLAYER, rating.getMessageContent().getSender());
        assertEquals(3, rating.getMessageContent().getRating().getRatingScore());
        assertArrayEquals(new int[]{2, 3}, rating.getMessageContent().getRating().getRatingTagId());

        // The first argument, "m-9", is the id of the chat message that carried the form and comes
        // back through getMessageIdWithForm; the last argument becomes the form's reply text.
        Message form = roundTrip(Message.createRatingWithFormId("m-9", "f-1", "Bug", "bug", "en", "Summary: x"));
        assertEquals(MessageContentType.FORM, form.getContentType());
        assertEquals("m-9", form.getMessageIdWithForm());
        assertEquals("Summary: x", form.getMessageContent().getFormDetail().getFormReplyContent());

        // A history request is checked as raw JSON instead of through roundTrip: its content is
        // itself a JSON string, so it is parsed a second time to reach the timestamp 1234.
        Message history = Message.createHistoryMessage(1234L);
        JSONObject historyFrame = new JSONObject(Message.message2JsonStr(history));
        assertEquals("chat_record", historyFrame.getString("type"));
        assertEquals(1234L, new JSONObject(historyFrame.getString("content")).getLong("timestamp"));
        assertEquals(MessageType.CHAT_READ_ALL, roundTrip(Message.createChatReadAllMessage()).getMessageType());
        // The work-order frame is checked only by its type name.
        assertEquals("create_workorder", new JSONObject(Message.message2JsonStr(Message.createWorkOrderMessage())).getString("type"));
    }

    @Test
    public void feedbackRecordAndWithdrawFramesAreRead() {
        // A refused send: the error text is expected both on the receipt bean and from getMsg, and
        // the message_id "m-1" lets the sender match the receipt to what it sent.
        Message refused = Message.parseJSON("{\"type\":\"feedback\",\"source\":\"SYSTEM\",\"content_type\":\"CHAT_MESSAGE\","
                + "\"content\":{\"success\":false,\"error_code\":1,\"error_msg\":\"the message is empty\"},\"message_id\":\"m-1\"}");
        assertEquals(MessageType.FEEDBACK, refused.getMessageType());
        assertFalse(refused.getMessageReceiptBean().isSuccess());
        assertEquals("the message is empty", refused.getMessageReceiptBean().getErrorMsg());
        assertEquals("the message is empty", refused.getMsg());
        assertEquals("m-1", refused.getMessageId());

        // A rating receipt carries the accepted score inside the receipt; even though the frame
        // says SYSTEM, it is read as EXTRA and has no message content.
        Message rated = Message.parseJSON("{\"type\":\"feedback\",\"source\":\"SYSTEM\",\"content_type\":\"RATING_SCORE\","
                + "\"content\":{\"success\":true,\"error_code\":0,\"error_msg\":\"\",\"rating\":{\"ratingScore\":4}}}");
        assertTrue(rated.getMessageReceiptBean().isSuccess());
        assertEquals(4, rated.getMessageReceiptBean().getRating().getRatingScore());
        assertEquals(MessageSource.EXTRA, rated.getMessageSource());
        assertNull(rated.getMessageContent());

        // Each record's content is a JSON string embedded in the outer JSON, hence the double
        // escaping; the first record is an agent message that has been read, with timestamp 5, and
        // the second is a committed player form.
        Message records = Message.parseJSON("{\"type\":\"chat_record\",\"message_id\":\"h-1\",\"chat_records\":["
                + "{\"type\":\"chat\",\"source\":\"CUSTOMER\",\"content\":\"{\\\"content\\\":\\\"hi\\\"}\",\"message_id\":\"a\",\"timestamp\":5,\"is_read\":true},"
                + "{\"type\":\"chat\",\"source\":\"PLAYER\",\"content_type\":\"FORM\",\"content\":\"{}\",\"message_id\":\"b\",\"is_committed\":true}]}");
        assertEquals(2, records.getHistoryMessageList().size());
        Message agent = records.getHistoryMessageList().get(0);
        assertEquals(MessageSource.CUSTOMER, agent.getMessageSource());
        assertEquals("hi", agent.getMessageContent().getContent());
        assertTrue(agent.isRead());
        assertEquals(5, agent.getTimestamp());
        Message playerForm = records.getHistoryMessageList().get(1);
        // A player's FORM record is expected to come back with source EXTRA rather than PLAYER.
        assertEquals(MessageSource.EXTRA, playerForm.getMessageSource());
        assertTrue(playerForm.isFormCommitted());
        // A chat_record frame without a chat_records array gives an empty list, not null, so
        // callers can iterate without a check.
        assertTrue(Message.parseJSON("{\"type\":\"chat_record\"}").getHistoryMessageList().isEmpty());

        // A withdrawal needs only the id of the message to remove.
        Message withdraw = Message.parseJSON("{\"type\":\"chat_withdraw\",\"source\":\"CUSTOMER\",\"message_id\":\"a\"}");
        assertEquals(MessageType.CHAT_WITHDRAW, withdraw.getMessageType());
        assertEquals("a", withdraw.getMessageId());

        // An agent's rating request is read with the fixed content "go_to_evaluate", whatever
        // content text ("x" here) the frame holds.
        Message request = Message.parseJSON("{\"type\":\"chat\",\"source\":\"CUSTOMER\",\"content_type\":\"RATING_REQUEST\","
                + "\"content\":\"{\\\"messageType\\\":\\\"RATING_REQUEST\\\",\\\"content\\\":\\\"x\\\"}\"}");
        assertEquals(MessageSource.CUSTOMER, request.getMessageSource());
        assertEquals("go_to_evaluate", request.getMessageContent().getContent());
    }
}
