package my.tenet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

import my.tenet.activity.LoginActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the backend stand-in, waiting for background work, screenshots. */
public class TestSupport {
    private static BackendStub BACKEND;

    /** The backend stand-in on the port that the url_* strings name, started once. */
    public static synchronized BackendStub backend() throws IOException {
        if (BACKEND == null) BACKEND = BackendStub.start(BackendStub.DEFAULT_PORT);
        return BACKEND;
    }

    /** Stops the stand-in (its port then refuses connections); the next backend() starts a new one. */
    public static synchronized void stopBackend() {
        if (BACKEND != null) BACKEND.stop();
        BACKEND = null;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** Signs in at the backend stand-in as LoginActivity does and returns the account's hash. */
    public static String signIn(String login, String password) throws Exception {
        backend();
        try (InputStream in = new URL(App.str(R.string.url_auth).replace("[LOGIN]", login)
                .replace("[PASSWORD]", password)).openStream()) {
            return LoginActivity.parseXML(in).getElementsByTagName("auth_hash").item(0).getTextContent();
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
