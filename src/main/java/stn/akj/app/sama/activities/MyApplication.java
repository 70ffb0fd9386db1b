package stn.akj.app.sama.activities;

import android.app.Application;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stn.akj.app.sama.webservices.APIInterface;

public class MyApplication extends Application {

    private static MyApplication instance;

    private APIInterface apiInterface;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public APIInterface getAPIInterface() {
        if (apiInterface == null) {
            apiInterface = new Retrofit.Builder()
                    .baseUrl(System.getProperty("sama.server", APIInterface.BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(APIInterface.class);
        }
        return apiInterface;
    }
}
