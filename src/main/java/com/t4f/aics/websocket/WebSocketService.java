/*
 * Holds the customer-service WebSocket connection for the screens. A screen starts it and binds
 * to it, keeping the instance in ConstantUtil.webSocketService. The client connects to
 * InitParams.aicsUrl with the player's identity in the query, and every frame it receives goes
 * through Message.parseJSON to ConstantUtil.getMessageListener. Frames sent before the connection
 * is open wait for it.
 */
package com.t4f.aics.websocket;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.t4f.aics.bean.Message;
import com.t4f.aics.listener.IGetMessageListener;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ThreadPoolUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WebSocketService extends Service {
    private static final String TAG = "aics.WebSocketService";
    public WebSocketClient client;
    /**
     * Frames sent before the connection is open, sent once it opens.
     */
    private final List<String> pending = new ArrayList<>();
    private final JWebSocketClientBinder binder = new JWebSocketClientBinder();

    public class JWebSocketClientBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = createClient();
        client.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        client.close();
    }

    private WebSocketClient createClient() {
        URI uri = URI.create(Uri.parse(ConstantUtil.InitParams.aicsUrl).buildUpon()
                .appendQueryParameter("game_id", ConstantUtil.InitParams.gameId)
                .appendQueryParameter("udid", ConstantUtil.InitParams.udid)
                .appendQueryParameter("account_token", ConstantUtil.InitParams.accountToken)
                .appendQueryParameter("language", ConstantUtil.InitParams.gameLanguage)
                .build().toString());
        return new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.d(TAG, "connected to " + uri);
                synchronized (WebSocketService.this) {
                    for (String text : pending) {
                        send(text);
                    }
                    pending.clear();
                }
            }

            @Override
            public void onMessage(String text) {
                IGetMessageListener listener = ConstantUtil.getMessageListener;
                if (listener != null) {
                    listener.onGetMessage(Message.parseJSON(text));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(TAG, "closed " + code + " " + reason);
            }

            @Override
            public void onError(Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
        };
    }

    public synchronized void sendMsg(String text) {
        if (client.isOpen()) {
            client.send(text);
        } else {
            pending.add(text);
        }
    }

    /**
     * Called when a screen comes back to the front: a closed connection is opened again.
     */
    public void onResumeReconnect() {
        if (client.isClosed()) {
            ThreadPoolUtils.getInstance().execute(() -> {
                try {
                    client.reconnectBlocking();
                } catch (InterruptedException e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            });
        }
    }
}
