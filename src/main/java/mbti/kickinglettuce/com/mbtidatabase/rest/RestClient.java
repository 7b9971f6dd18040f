/*
 * Builds one Retrofit instance and one PersonalityApi proxy in the static initializer, and keeps
 * static session values next to them. get(context) refreshes those values from PrefsActivity and
 * the platform, then returns the shared proxy. An OkHttp interceptor reads the values when each
 * request is sent and appends them as query parameters. Since the fields are static and read at
 * send time, a request carries the values from the latest get call with a non-null context, not
 * from when its Call was created. getRetrofit exposes the instance so ErrorUtils can reuse its
 * converters.
 */
package mbti.kickinglettuce.com.mbtidatabase.rest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    private static Retrofit retrofit;
    private static PersonalityApi REST_CLIENT;
    /**
     * These defaults are used until get is first called with a non-null context.
     */
    private static int userId = 0;
    private static String userName = "";
    private static String secureToken = "PLACEHOLDER";
    /**
     * This label stays unchanged whenever PrefsActivity.getInEU reports true.
     */
    private static String device = "Android (EU)";
    private static int sdkNum;
    /**
     * Stays -1 if the package lookup fails.
     */
    private static int verCode = -1;

    private RestClient() {
    }

    static {
        setupRestClient();
    }

    /**
     * A null context skips every refresh and returns the proxy with whatever values are already
     * stored.
     */
    public static PersonalityApi get(Context context) {
        if ( context != null ) {
            if ( !PrefsActivity.getInEU(context) ) {
                // Joins three Build strings with spaces, for example manufacturer "A", model "B"
                // and device "C" give "A B C".
                device = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE;
            }
            sdkNum = Build.VERSION.SDK_INT;
            try {
                verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            userId = PrefsActivity.getLoggedInUserId(context);
            userName = PrefsActivity.getLoggedInUserName(context);
            secureToken = PrefsActivity.getSecureToken(context);
        }

        return REST_CLIENT;
    }

    static Retrofit getRetrofit() {
        return retrofit;
    }

    private static void setupRestClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.addInterceptor(loggingInterceptor);
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                HttpUrl originalHttpUrl = original.url();

                // Requests to the tools host go out unchanged; API requests get the session parameters
                HttpUrl url;
                // Matches on the full URI text, so only URLs containing the tools prefix skip the
                // session parameters.
                if (originalHttpUrl.uri().toString().contains("https://tools.profile-hub.example/tools/")) {
                    url = originalHttpUrl.newBuilder()
                            .build();
                } else {
                    // Appended after any existing query, so a "categories" call with userId 7
                    // becomes "categories?user_id=7&username=..." and so on through secure_token.
                    url = originalHttpUrl.newBuilder()
                            .addQueryParameter("user_id", String.valueOf(userId))
                            .addQueryParameter("username", userName)
                            .addQueryParameter("device", device)
                            .addQueryParameter("version", String.valueOf(verCode))
                            .addQueryParameter("sdk", String.valueOf(sdkNum))
                            .addQueryParameter("secure_token", secureToken)
                            .build();
                }
                // The system property api.server (e.g. http://127.0.0.1:8080) points every request at that server.
                HttpUrl server = HttpUrl.parse(System.getProperty("api.server", ""));
                // When the property is absent or not a parsable URL, parse returns null and the
                // URL is left as built.
                if (server != null) {
                    // Only scheme, host and port are replaced. The path and all query parameters
                    // are kept.
                    url = url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
                }

                Request.Builder requestBuilder = original.newBuilder()
                        .url(url);

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        builder.build();

        OkHttpClient client = builder.build();


        // Lenient parsing lets Gson accept loosely formed JSON in responses.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();


        // Relative endpoint paths resolve against this base. The absolute tools URLs in
        // PersonalityApi bypass it.
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.profile-hub.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        // Created once. Every get call hands out this same proxy.
        REST_CLIENT = retrofit.create(PersonalityApi.class);
    }
}
