package mbti.kickinglettuce.com.mbtidatabase;

import android.content.Context;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mbti.kickinglettuce.com.mbtidatabase.database.MySQLiteHelper;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import stubserver.Store;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared base of the app's tests: a fresh stub server in-process on a free port (api.server points
 * the app at it), the manifest's content providers, and waiting for REST callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Store store;

    @Before
    public void startServer() throws Exception {
        // The SQLite helper is a static singleton; each test starts with an empty cache.
        Field db = MySQLiteHelper.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        mainLooperCallbacks();
        server = StubServer.start(0);
        store = server.store;
        System.setProperty("api.server", "http://127.0.0.1:" + server.port());
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(MyCustomSuggestionProvider.class, MyCustomSuggestionProvider.AUTHORITY);
    }

    @After
    public void stopServer() {
        System.clearProperty("signin.account");
        server.stop();
    }

    /**
     * Retrofit picks its Android platform (callbacks on the main looper, as on a device) only
     * when java.vm.name is Dalvik; this loads that choice into the sandbox once.
     */
    static void mainLooperCallbacks() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until no REST call is in flight and nothing is due (at most 10 s). */
    protected static void waitFor() {
        Dispatcher d = dispatcher();
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            idle();
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Dispatcher dispatcher() {
        try {
            Method m = RestClient.class.getDeclaredMethod("getRetrofit");
            m.setAccessible(true);
            return ((OkHttpClient) ((Retrofit) m.invoke(null)).callFactory()).dispatcher();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs the account in as SignInHelper would after token_auth (the seed has alice@example.com,
     * bruno@example.com and the moderator admin@example.com; others are created) and returns the
     * server's user.
     */
    protected Store.User signIn(String account) {
        System.setProperty("signin.account", account);
        Store.User u = server.signIn(account);
        Context c = context();
        PrefsActivity.setLoggedInUserId(c, u.id);
        PrefsActivity.setLoggedInUserName(c, u.username);
        PrefsActivity.setLoggedInUserPicPath(c, u.pic_path);
        PrefsActivity.setUserType(c, u.user_mbti);
        PrefsActivity.setIsMod(c, u.is_mod == 1);
        PrefsActivity.setToken(c, u.secure_token);
        PrefsActivity.setUserLoggedInStatus(c, true);
        return u;
    }
}
