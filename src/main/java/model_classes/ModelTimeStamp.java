/*
 * Gson-mapped pair of user_one and user_two strings; @Expose marks both for serialization when
 * Gson is set to honour it.
 */
package model_classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelTimeStamp {

    @SerializedName("user_one")
    @Expose
    private String user_one;
    @SerializedName("user_two")
    @Expose
    private String user_two;


    public String getUser_one() {
        return user_one;
    }

    public String getUser_two() {
        return user_two;
    }
}
