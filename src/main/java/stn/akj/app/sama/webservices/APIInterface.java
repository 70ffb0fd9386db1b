/*
 * Retrofit declaration of four chat-related POST calls, each sending a caller-built RequestBody
 * and returning a Call that does nothing until it is executed or enqueued. Paths have no leading
 * slash, so Retrofit resolves them against whatever base URL its builder is given.
 */
package stn.akj.app.sama.webservices;

import model_classes.DefaultResponse;
import model_classes.ResponseTimeStampDelete;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APIInterface {

    public static final String BASE_URL="http://app.tracker-service.example/";
    /**
     * SUB_URL is written out literally inside each path below rather than concatenated, so editing
     * it alone does not move any endpoint.
     */
    public static final String SUB_URL="webservices/";

    public static final String UPDATE_MSG_READ_STATUS="webservices/update_msg_read_status";
    public static final String CHAT_ROW_DELETE="webservices/delete_chat";
    public static final String IS_READ_CHAT_NOTIFICATION_COUNT="webservices/is_read_chat_notification_count";
    public static final String GET_TIMESTAMP_DELETE_CHAT="webservices/get_timestamp_delete_chat";

    // update_msg_read_status
    @POST(UPDATE_MSG_READ_STATUS)
    Call<DefaultResponse> updateMsgReadStatus(@Body RequestBody params);

    // delete_chat
    @POST(CHAT_ROW_DELETE)
    Call<DefaultResponse> delete_chat(@Body RequestBody params);

    // is_read_chat_notification_count
    @POST(IS_READ_CHAT_NOTIFICATION_COUNT)
    Call<DefaultResponse> checkChatUnreadNotificationCount(@Body RequestBody params);

    //get_timestamp_delete_chat
    @POST(GET_TIMESTAMP_DELETE_CHAT)
    Call<ResponseTimeStampDelete> get_timestamp_delete_chat(@Body RequestBody params);

}
