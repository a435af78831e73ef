/*
 * One FAQ article from the server: its title and its HTML content.
 */
package com.t4f.aics.bean;

import org.json.JSONObject;

public class FAQDetailBean extends BaseBean {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Reads the "data" object of a successful reply: "title" and "content".
     */
    public static FAQDetailBean parseJSON(JSONObject data) {
        FAQDetailBean bean = new FAQDetailBean();
        bean.setSuccess(true);
        bean.title = data.optString("title");
        bean.content = data.optString("content");
        return bean;
    }
}
