package stn.akj.app.sama.activities;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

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
                    .callbackExecutor(new MainThreadExecutor())
                    .build()
                    .create(APIInterface.class);
        }
        return apiInterface;
    }

    /**
     * Calls the callbacks on the main thread, as Retrofit does by itself only when it finds the
     * Android runtime (not under a JVM host such as Robolectric); the callers touch views.
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
