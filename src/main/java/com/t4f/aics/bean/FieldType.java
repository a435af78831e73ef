/*
 * The field types of a customer-service form. BaseActivity.convert2FormItemType gives the name
 * each one has on the server.
 */
package com.t4f.aics.bean;

public enum FieldType {
    FieldTypeText,
    FieldTypeTextarea,
    FieldTypeInput,
    FieldTypeNumberInput,
    FieldTypeSelect,
    FieldTypeMultipleSelect,
    FieldTypeDate,
    FieldTypeDateRange,
    FieldTypePicture,
    FieldTypeVideo,
    FieldTypeUpload,
}
