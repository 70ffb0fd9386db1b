/*
 * Gson-mapped server reply holding a success flag, an active flag and a message.
 */
package model_classes;

import com.google.gson.annotations.SerializedName;

public class DefaultResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Defaults to true, so a reply without an active key reads as active.
     */
    @SerializedName("active")
    private boolean active=true;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public boolean isActive() {
        return active;
    }

    public String getMessage() {
        return message;
    }
}
