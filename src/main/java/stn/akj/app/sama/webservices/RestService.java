/*
 * Wraps a JSON string as an OkHttp request body typed application/json with the UTF-8 charset.
 */
package stn.akj.app.sama.webservices;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RestService {

    public static RequestBody requestBodyJsonObject(String json) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }
}
