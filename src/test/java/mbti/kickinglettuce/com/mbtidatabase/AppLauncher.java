/*
 * main owns the server's lifetime and the exit code, while the nested Launch class holds the
 * Robolectric work, because that needs a JUnit runner. JUnitCore runs it, every failure is printed
 * as a stack trace, and the process exits 0 only when the test passed.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * Starts the app as the host would: the stub server (unless -Dapi.server names one), the
 * manifest's content providers, then MainActivity under Robolectric; once the first screen has
 * loaded from the server it is saved as target/screenshot-main.png.
 */
public class AppLauncher {
    private static final String TAG = AppLauncher.class.getSimpleName();

    public static void main(String[] args) throws Exception {
        StubServer server = null;
        // Port 0 lets the server take a free port, which is then written into api.server for the
        // app.
        if (System.getProperty("api.server") == null) {
            server = StubServer.start(0);
            System.setProperty("api.server", "http://127.0.0.1:" + server.port());
        }
        System.out.println(TAG + ": app server " + System.getProperty("api.server"));
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        if (server != null) {
            server.stop();
        }
        // System.exit ends the process even if threads from Robolectric or the server are still
        // alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics makes draw produce real pixels; the qualifiers fix a 360 by 640 dp xhdpi
     * screen, which is 720 by 1280 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        public void launchMainActivity() throws Exception {
            // Must run before anything loads Retrofit, so REST callbacks land on the main looper
            // that waitFor idles.
            AppTestBase.mainLooperCallbacks();
            Robolectric.setupContentProvider(PicassoProvider.class);
            Robolectric.setupContentProvider(MyCustomSuggestionProvider.class, MyCustomSuggestionProvider.AUTHORITY);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTestBase.waitFor();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which setup has already measured.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshot-main.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(TAG + ": screenshot saved to " + file.getAbsolutePath());
        }
    }
}
