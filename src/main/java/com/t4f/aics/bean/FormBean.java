/*
 * A customer-service form from the server: its id, title and fields. Each field has an id, a type
 * (the server's name, as BaseActivity.convert2FormItemType gives it), a title, whether it is
 * required, and the options of a select field.
 */
package com.t4f.aics.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FormBean extends BaseBean {
    private String formId;
    private String title;
    private final List<Field> fields = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public String getTitle() {
        return title;
    }

    public List<Field> getFields() {
        return fields;
    }

    public static class Field {
        private String id;
        private String type;
        private String title;
        private boolean required;
        private final List<String> options = new ArrayList<>();

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public boolean isRequired() {
            return required;
        }

        public List<String> getOptions() {
            return options;
        }
    }

    /**
     * Reads the "data" object of a successful reply: "form_id", "title" and the "fields" array.
     */
    public static FormBean parseJSON(JSONObject data) {
        FormBean bean = new FormBean();
        bean.setSuccess(true);
        bean.formId = data.optString("form_id");
        bean.title = data.optString("title");
        JSONArray fields = data.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject object = fields.optJSONObject(i);
            if (object == null) {
                continue;
            }
            Field field = new Field();
            field.id = object.optString("id");
            field.type = object.optString("type");
            field.title = object.optString("title");
            field.required = object.optBoolean("required");
            JSONArray options = object.optJSONArray("options");
            for (int j = 0; options != null && j < options.length(); j++) {
                field.options.add(options.optString(j));
            }
            bean.fields.add(field);
        }
        return bean;
    }
}
