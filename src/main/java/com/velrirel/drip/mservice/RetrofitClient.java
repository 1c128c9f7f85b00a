package com.velrirel.drip.mservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit instance for the server, with Gson for the replies. The instance is kept and
 * built again only when asked for another base url (VelrirelApi.BASE_URL may be changed at run
 * time). Replies are delivered on the main thread, as the callers set views from them.
 */
public class RetrofitClient {

    private static Retrofit mRetrofit;
    private static String mBaseUrl;

    public static synchronized Retrofit getClient(String baseUrl) {
        if (mRetrofit == null || !baseUrl.equals(mBaseUrl)) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
            mBaseUrl = baseUrl;
        }
        return mRetrofit;
    }
}
