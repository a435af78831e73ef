/*
 * One FAQ list from the server: its title and its entries, each a title and the url it opens.
 */
package com.t4f.aics.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FAQListBean extends BaseBean {
    private String title;
    private List<Item> data;

    public String getTitle() {
        return title;
    }

    public List<Item> getData() {
        return data;
    }

    public static class Item {
        private final String title;
        private final String url;

        public Item(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Reads the "data" object of a successful reply: "title" and the "items" array.
     */
    public static FAQListBean parseJSON(JSONObject data) {
        FAQListBean bean = new FAQListBean();
        bean.setSuccess(true);
        bean.title = data.optString("title");
        bean.data = new ArrayList<>();
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                bean.data.add(new Item(item.optString("title"), item.optString("url")));
            }
        }
        return bean;
    }
}
