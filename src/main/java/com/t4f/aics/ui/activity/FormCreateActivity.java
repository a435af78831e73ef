/*
 * Shows the customer-service form that the launching url names (formShowId and language) and sends
 * the player's answers. Each field is shown in the plainest way its type allows; a picture, video or
 * upload field picks one file through the picker and uploads it. Submit refuses an
 * empty required field; on success, when the form came from a chat message ("message_id_with_form"),
 * the id is left in ConstantUtil.tmpStashFormMessageId for the chat and the form message goes out
 * through the WebSocket service; then the screen finishes with RESULT_OK. An already committed form
 * ("form_is_committed") is shown with no submit.
 */
package com.t4f.aics.ui.activity;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.t4f.aics.bean.FieldType;
import com.t4f.aics.bean.FormBean;
import com.t4f.aics.bean.Message;
import com.t4f.aics.bean.UploadResultBean;
import com.t4f.aics.http.HttpApi;
import com.t4f.aics.http.HttpPostMultipart;
import com.t4f.aics.imageselector.CustomImgPickerPresenter;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ThreadPoolUtils;
import com.t4f.aics.utils.Utils;
import com.ypx.imagepicker.ImagePicker;
import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.PickerError;
import com.ypx.imagepicker.data.OnImagePickCompleteListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * initView reads the launch extras, initData loads the form, showFields builds one input per
 * answerable field and fills answers, and submit reads those answers in the same order.
 */
public class FormCreateActivity extends BaseActivity {
    private LinearLayout container;
    /**
     * One presenter is shared by every file-picker button on the form.
     */
    private final CustomImgPickerPresenter pickerPresenter = new CustomImgPickerPresenter();
    private Button submitBtn;
    /**
     * Stays null until a FormBean has loaded.
     */
    private FormBean form;
    private String formShowId;
    private String language;
    /**
     * Null or empty when the form was not opened from a chat message, which skips the chat
     * hand-off in submit.
     */
    private String messageIdWithForm;
    /**
     * The fields that take an answer, each with what reads it.
     */
    private final List<FieldAnswer> answers = new ArrayList<>();

    /**
     * Read only when submit runs, so each answer reflects its views' state at that moment.
     */
    private interface Answer {
        String read();
    }

    /**
     * Keeps the parsed type beside the field, so submit can send the type's server name.
     */
    private static class FieldAnswer {
        final FormBean.Field field;
        final FieldType type;
        final Answer answer;

        FieldAnswer(FormBean.Field field, FieldType type, Answer answer) {
            this.field = field;
            this.type = type;
            this.answer = answer;
        }
    }

    @Override
    protected void initView() {
        // The form_show_id and language both come from the launching url.
        String url = getIntent().getStringExtra("url");
        formShowId = getUrlParamFormShowId(url);
        language = getUrlParamLanguage(url);
        messageIdWithForm = getIntent().getStringExtra("message_id_with_form");
        container = findViewById("t4f_aics_form_container");
        submitBtn = findViewById("t4f_aics_form_submit");
        submitBtn.setOnClickListener(v -> submit());
        initData();
    }

    private void initData() {
        // The callback arrives on a pool thread, so everything it does to the views is posted to
        // the UI thread.
        HttpApi.getInstance().getFormData(this, formShowId, language, bean -> runOnUiThread(() -> {
            hideLoading();
            // A failed request gives a plain BaseBean rather than a FormBean, so this check
            // separates failure from success.
            if (!(bean instanceof FormBean)) {
                setAppNameTitle();
                showLoadErrorLayout(true);
                return;
            }
            form = (FormBean) bean;
            if (!TextUtils.isEmpty(form.getTitle())) {
                setTitle(form.getTitle());
            } else {
                setAppNameTitle();
            }
            showFields();
            // A committed form still shows its fields; only the submit button is hidden.
            boolean committed = getIntent().getBooleanExtra("form_is_committed", false);
            submitBtn.setVisibility(committed ? View.GONE : View.VISIBLE);
        }));
    }

    @Override
    public void reloadData(View view) {
        super.reloadData(view);
        // The spinner shown here is hidden again in initData's callback.
        showLoading();
        initData();
    }

    private void showFields() {
        // Clearing both the views and the answers keeps a reload from duplicating either.
        container.removeAllViews();
        answers.clear();
        for (FormBean.Field field : form.getFields()) {
            // Gives null for a type name the client does not know.
            FieldType type = parseFieldType(field.getType());
            TextView label = new TextView(this);
            // A required field's label gets " *", so "Email" becomes "Email *".
            label.setText(field.isRequired() ? field.getTitle() + " *" : field.getTitle());
            container.addView(label);
            // A text field is only a label, and a field of unknown type gets only its label, so
            // neither is ever read or submitted.
            if (type == null || type == FieldType.FieldTypeText) {
                continue;
            }
            // The answers keep the form's field order, which is the order submit checks and sends
            // them in.
            answers.add(new FieldAnswer(field, type, addInput(type, field)));
        }
    }

    private Answer addInput(FieldType type, FormBean.Field field) {
        switch (type) {
            case FieldTypeTextarea:
                // A multi-line text box with room for at least three lines.
                return addEditText(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 3);
            case FieldTypeNumberInput:
                // The number keyboard here also accepts a decimal point.
                return addEditText(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 1);
            case FieldTypeSelect: {
                RadioGroup group = new RadioGroup(this);
                for (String option : field.getOptions()) {
                    RadioButton button = new RadioButton(this);
                    button.setText(option);
                    group.addView(button);
                }
                container.addView(group);
                return () -> {
                    // With no option checked the id is -1 (View.NO_ID), findViewById returns null,
                    // and the answer is "".
                    RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
                    return checked != null ? checked.getText().toString() : "";
                };
            }
            case FieldTypeMultipleSelect: {
                List<CheckBox> boxes = new ArrayList<>();
                for (String option : field.getOptions()) {
                    CheckBox box = new CheckBox(this);
                    box.setText(option);
                    // The check boxes go straight into the container, one after another, not into
                    // a group.
                    container.addView(box);
                    boxes.add(box);
                }
                return () -> {
                    JSONArray checked = new JSONArray();
                    for (CheckBox box : boxes) {
                        if (box.isChecked()) {
                            checked.put(box.getText().toString());
                        }
                    }
                    // With options A and C checked this gives ["A","C"]; with none checked it
                    // gives "", so the required check can catch it.
                    return checked.length() > 0 ? checked.toString() : "";
                };
            }
            case FieldTypeDate:
                return addEditText(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1);
            case FieldTypeDateRange: {
                Answer start = addEditText(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1);
                Answer end = addEditText(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1);
                // Both ends must be filled; "start" and "end" give ["start","end"], and a single
                // empty end gives "".
                return () -> TextUtils.isEmpty(start.read()) || TextUtils.isEmpty(end.read()) ? ""
                        : new JSONArray().put(start.read()).put(end.read()).toString();
            }
            case FieldTypePicture:
                // Picture, video and upload fields differ only in the MIME types the picker
                // offers.
                return addFilePicker(MimeType.ofImage());
            case FieldTypeVideo:
                return addFilePicker(MimeType.ofVideo());
            case FieldTypeUpload:
                return addFilePicker(MimeType.ofAll());
            default:
                // FieldTypeInput and any other type not listed above get a single-line text box.
                return addEditText(InputType.TYPE_CLASS_TEXT, 1);
        }
    }

    private Answer addEditText(int inputType, int minLines) {
        EditText editText = new EditText(this);
        editText.setInputType(inputType);
        editText.setMinLines(minLines);
        container.addView(editText);
        return () -> editText.getText().toString().trim();
    }

    /**
     * A button that picks one file through the picker and uploads it; the answer is the uploaded
     * file's URL, empty until the upload has succeeded.
     */
    private Answer addFilePicker(Set<MimeType> mimeTypes) {
        Button choose = new Button(this);
        choose.setText(getString("t4f_aics_form_choose_file"));
        TextView status = new TextView(this);
        container.addView(choose);
        container.addView(status);
        // A one-element array lets the picker callbacks update the answer this field's lambda
        // returns.
        String[] uploadedUrl = {""};
        // The picker allows only one file, so the completion callback reads only item 0.
        choose.setOnClickListener(v -> ImagePicker.withMulti(pickerPresenter).setMaxCount(1).mimeTypes(mimeTypes)
                .pick(this, new OnImagePickCompleteListener2() {
                    @Override
                    public void onImagePickComplete(ArrayList<ImageItem> items) {
                        String path = items.get(0).getPath();
                        String name = new File(path).getName();
                        // The answer is cleared before the upload starts, so a submit during the
                        // upload sees "" rather than the earlier file's URL.
                        uploadedUrl[0] = "";
                        status.setText(String.format(getString("t4f_aics_form_uploading"), name));
                        // The upload runs on the pool, and upload posts its callback back to the
                        // UI thread, where touching the status view is allowed.
                        ThreadPoolUtils.getInstance().execute(() -> upload(path, result -> {
                            if (result.isSuccess()) {
                                uploadedUrl[0] = result.getFileUrl();
                                status.setText(name);
                            } else {
                                // On failure the status is cleared and the answer stays "", so a
                                // required field will block submit.
                                status.setText("");
                                Utils.showToast(FormCreateActivity.this, result.getMsg());
                            }
                        }));
                    }

                    @Override
                    public void onPickFailed(PickerError error) {
                    }
                }));
        return () -> uploadedUrl[0];
    }

    private interface UploadCallback {
        void onResult(UploadResultBean result);
    }

    /**
     * Runs on a pool thread; the callback runs on the UI thread.
     */
    private void upload(String path, UploadCallback callback) {
        UploadResultBean result;
        try {
            HttpPostMultipart multipart = new HttpPostMultipart(HttpApi.getUploadUrl());
            // The file sent is the path that Utils.getCompressBitmapPath returns, in a part named
            // "file".
            multipart.addFilePart("file", Utils.getCompressBitmapPath(this, path));
            result = multipart.finish();
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            // Any failure becomes a bean whose isSuccess is false and whose msg holds the
            // exception text.
            result = new UploadResultBean();
            result.setMsg(e.toString());
        }
        // A final copy is needed because the lambda below cannot capture the reassigned result.
        UploadResultBean finalResult = result;
        runOnUiThread(() -> callback.onResult(finalResult));
    }

    /**
     * @return the type whose server name, as convert2FormItemType gives it, is the given one; null
     * for an unknown name
     */
    private FieldType parseFieldType(String name) {
        // A linear search over every type; if two types had the same server name, the one declared
        // first would win.
        for (FieldType type : FieldType.values()) {
            // A null name matches no type, so it also gives null.
            if (convert2FormItemType(type).equals(name)) {
                return type;
            }
        }
        return null;
    }

    private void submit() {
        // Holds one object per answerable field, in field order.
        JSONArray body = new JSONArray();
        StringBuilder replyContent = new StringBuilder();
        try {
            for (FieldAnswer fieldAnswer : answers) {
                String value = fieldAnswer.answer.read();
                // The first empty required field stops the submit with a toast naming that field,
                // and nothing is sent.
                if (fieldAnswer.field.isRequired() && TextUtils.isEmpty(value)) {
                    Utils.showToast(this, String.format(getString("t4f_aics_form_required"), fieldAnswer.field.getTitle()));
                    return;
                }
                // The type is sent as the server's name, the same form parseFieldType matched it
                // from.
                body.put(new JSONObject().put("id", fieldAnswer.field.getId())
                        .put("type", convert2FormItemType(fieldAnswer.type))
                        .put("value", value));
                // For a Name of Ann and an Age of 9 this builds "Name: Ann\nAge: 9\n", which is
                // trimmed before it goes out with the form message.
                replyContent.append(fieldAnswer.field.getTitle()).append(": ").append(value).append('\n');
            }
        } catch (JSONException e) {
            ErrorUtils.printExceptionInfo(e);
            return;
        }
        // Disabled while the request is in flight so it cannot be sent twice, and enabled again
        // whatever the result.
        submitBtn.setEnabled(false);
        HttpApi.getInstance().submitForm(this, form.getFormId(), formShowId, language, body, bean -> runOnUiThread(() -> {
            submitBtn.setEnabled(true);
            if (!bean.isSuccess()) {
                Utils.showToast(this, bean.getMsg());
                return;
            }
            if (!TextUtils.isEmpty(messageIdWithForm)) {
                // The id is stashed before the form message is sent, for the chat to pick up.
                ConstantUtil.tmpStashFormMessageId = messageIdWithForm;
                // Without a running WebSocket service no form message goes out, but the stash and
                // RESULT_OK still happen.
                if (ConstantUtil.webSocketService != null) {
                    ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(Message.createRatingWithFormId(
                            messageIdWithForm, form.getFormId(), form.getTitle(), formShowId, language,
                            replyContent.toString().trim())));
                }
            }
            // RESULT_OK tells the screen that launched the form for a result that the answers were
            // accepted.
            setResult(RESULT_OK, new Intent());
            finish();
        }));
    }

    @Override
    protected String getViewName() {
        // The layout is looked up by this name rather than by a generated R id.
        return "t4f_aics_activity_form";
    }
}
