/*
 * Runs blocking HTTP calls against the API through Retrofit, keeping the OkHttp client, the Gson
 * converter factory and the generated ServiceAPI in shared static fields. Each public request
 * method rebuilds the client, then the factory, then the service, because getService reads the
 * other two fields. The methods are synchronized so that one call's rebuild cannot swap fields
 * under another, and each returns the parsed response body.
 */
package ru.lg.seller.network;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.lg.seller.BuildConfig;
import ru.lg.seller.base.UserPreference;
import ru.lg.seller.models.AuthInfo;
import ru.lg.seller.models.NewsList;
import ru.lg.seller.models.serializers.AuthInfoDeserializer;

public class RetrofitRequest {
    private static OkHttpClient client;
    private static Converter.Factory factory;
    private static ServiceAPI service;

    public static Converter.Factory getFactory() {
        // The registered AuthInfo adapter runs AuthInfoDeserializer, so parsing an AuthInfo also
        // updates UserPreference.
        factory = GsonConverterFactory.create(new GsonBuilder()
                .registerTypeAdapter(AuthInfo.class, new AuthInfoDeserializer())
                .create());

        return factory;
    }

    public static OkHttpClient getClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // the bodies hold the password and the token: they are logged by debug builds only
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(new StethoInterceptor())
                .build();

        return client;
    }

    public static ServiceAPI getService() {
        // Uses whatever client and factory the static fields hold at call time, so both must
        // already be set.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api-host.example/api/v1/")
                .client(client)
                .addConverterFactory(factory)
                .build();

        service = retrofit.create(ServiceAPI.class);

        return service;
    }

    public static synchronized AuthInfo Authorize(String login, String password) throws IOException {
        client = getClient();
        factory = getFactory();
        service = getService();

        final Call<AuthInfo> request = service.UserAuthPassword(login, password, UserPreference.getAuthType());
        // execute blocks the calling thread, and body is null when the response is not successful.
        return request.execute().body();
    }

    public static synchronized AuthInfo AuthorizeByToken(String access_token, int authType) throws IOException {
        client = getClient();
        factory = getFactory();
        service = getService();

        final Call<AuthInfo> request = service.UserAuthToken(access_token, authType);
        return request.execute().body();
    }

    public static synchronized NewsList GetNewsList() throws IOException {
        client = getClient();
        // News needs no custom adapter, so a plain Gson factory replaces the one carrying the
        // AuthInfo adapter.
        factory = GsonConverterFactory.create(new GsonBuilder().create());
        service = getService();

        final Call<NewsList> request = service.GetNewsList();
        return request.execute().body();
    }
}
