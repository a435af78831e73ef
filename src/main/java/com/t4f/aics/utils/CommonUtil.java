package com.t4f.aics.utils;

import android.text.TextUtils;

import com.t4f.aics.http.HttpApi;
import com.t4f.aics.listener.IHttpCallback;

public class CommonUtil {

    /**
     * Asks the server for its WebSocket address and keeps it in InitParams.aicsUrl, with the game
     * name of the same reply in ConstantUtil.gameNameFromServer. A reply without an address fails.
     */
    public static void getAicsServerAddress(IHttpCallback callback) {
        HttpApi.getInstance().getServerAddress(data -> {
            String address = data.optString("websocket_url");
            if (TextUtils.isEmpty(address)) {
                return HttpApi.failed("no websocket address");
            }
            ConstantUtil.InitParams.aicsUrl = address;
            ConstantUtil.gameNameFromServer = data.optString("game_name");
            return HttpApi.succeeded();
        }, callback);
    }
}
