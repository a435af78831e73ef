/*
 * The reply to an upload: the URLs of the uploaded file and of its thumbnail, each also as served
 * in China ("Cn").
 */
package com.t4f.aics.bean;

import org.json.JSONObject;

public class UploadResultBean extends BaseBean {
    private String fileUrl;
    private String fileThumbnailUrl;
    private String fileUrlCn;
    private String fileThumbnailUrlCn;

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileThumbnailUrl() {
        return fileThumbnailUrl;
    }

    public String getFileUrlCn() {
        return fileUrlCn;
    }

    public String getFileThumbnailUrlCn() {
        return fileThumbnailUrlCn;
    }

    /**
     * Reads a reply {"success", "msg", "data"}; a successful one's data holds the four URLs.
     */
    public static UploadResultBean parseJSON(JSONObject reply) {
        UploadResultBean bean = new UploadResultBean();
        bean.setSuccess(reply.optBoolean("success"));
        bean.setMsg(reply.optString("msg"));
        JSONObject data = reply.optJSONObject("data");
        if (bean.isSuccess() && data != null) {
            bean.fileUrl = data.optString("file_url");
            bean.fileThumbnailUrl = data.optString("file_thumbnail_url");
            bean.fileUrlCn = data.optString("file_url_cn");
            bean.fileThumbnailUrlCn = data.optString("file_thumbnail_url_cn");
        }
        return bean;
    }
}
