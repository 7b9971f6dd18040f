package mbti.kickinglettuce.com.mbtidatabase;

import android.content.Context;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
    private HttpServer other;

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
        if (other != null) other.stop(0);
    }

    /**
     * Points the app at another server on this machine that answers every request with the status
     * and body once the gate is open; the returned latch opens when its first request arrives.
     */
    protected CountDownLatch answerWith(final int code, final String body, final CountDownLatch gate) throws IOException {
        final CountDownLatch arrived = new CountDownLatch(1);
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.setExecutor(Executors.newCachedThreadPool());
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                arrived.countDown();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(code, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        other.start();
        System.setProperty("api.server", "http://127.0.0.1:" + other.getAddress().getPort());
        return arrived;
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
