package model_classes;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped reply of get_timestamp_delete_chat: the DefaultResponse envelope with the chat's
 * deletion timestamps in "data".
 */
public class ResponseTimeStampDelete {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private ModelTimeStamp data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ModelTimeStamp getData() {
        return data;
    }
}
