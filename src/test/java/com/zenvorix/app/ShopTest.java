package com.zenvorix.app;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvorix.stub.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run screens against the shop's server stand-in: a fresh server (from the
 * seed) for each test, and waiting for the app's background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    protected ShopServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server, and @After stops it even when the test fails, so no state
        // carries from one test to the next.
        server = ShopServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the seeded account in as a saved session, the way LoginActivity leaves it. */
    protected void signIn(String username) throws Exception {
        // This skips the login screen: the new session's token goes straight into the app's saved
        // token, as if a sign-in had succeeded.
        Api.saveToken(context, server.newSession(server.account(username)));
    }

    /** Signs the seeded account "demo" in through the login screen with the password. */
    protected static LoginActivity signInWith(String password) {
        // This does not wait for the answer; the caller waits on whatever the sign-in should
        // change.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameInput)).setText("demo");
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Runs the main looper until the condition holds; the app's requests run on their own threads. */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds, polled every 20 ms; a condition that never holds fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Posted work must run before each check, because the request threads hand their
            // results to the main looper and nothing else runs it in a test.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /**
     * Lets a request held with ShopServer.hold go, and gives its late answer the time to reach the
     * screen (the server is on this machine) before the test looks.
     */
    protected static void answerLate(CountDownLatch held) throws InterruptedException {
        held.countDown();
        // This is a fixed half second, not a poll: an answer slower than that reaches the screen
        // only at some later idle.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }

    /** The views of a type under root, in layout order. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first in layout order. The root itself counts when it matches, and a matching
        // ViewGroup is still searched for nested matches.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Returns only once the form has at least one field, so callers can use inputs() at once.
     */
    protected ServiceActivity openService(int id, int serverType) {
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class,
                new Intent(context, ServiceActivity.class).putExtra("service_id", id)
                        .putExtra("server_type", serverType)).setup().get();
        waitFor(() -> ((LinearLayout) service.findViewById(R.id.fieldsContainer)).getChildCount() > 0);
        return service;
    }

    protected static List<EditText> inputs(ServiceActivity service) {
        return views(service.findViewById(R.id.fieldsContainer), EditText.class);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the QR code that the image view shows; empty while it shows none. */
    protected static String qr(Activity activity, int id) {
        Drawable image = ((ImageView) activity.findViewById(id)).getDrawable();
        if (!(image instanceof BitmapDrawable)) {
            return "";
        }
        Bitmap qr = ((BitmapDrawable) image).getBitmap();
        // The pixels are ARGB ints, one row after another with the bitmap width as stride, which
        // is the layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return "";
        }
    }

    /** Builds the activity that the given one started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        // Robolectric takes the intent off its list, so a second call does not see this activity
        // again.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            // fail throws, so a null intent never reaches getComponent.
            fail("no activity was started");
        }
        try {
            // The cast is unchecked: a T that does not match the started class fails with
            // ClassCastException in the caller.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
