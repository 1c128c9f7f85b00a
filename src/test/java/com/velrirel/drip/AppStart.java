/*
 * Starts BackendStub and WifiControllerStub, sets both port fields of each seed controller to the
 * controller stub's port, and points VelrirelApi.BASE_URL at the backend. It then resolves the
 * launcher activity from the package manager and builds it. write dumps a screen as its class name
 * followed by the visible text, walked depth-first, and as a PNG of the decor view. After sign-in
 * it polls for the started activity and builds Dashboard from that intent before dumping the home
 * page.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.mservice.VelrirelApi;
import com.velrirel.drip.stub.BackendStub;
import com.velrirel.drip.stub.WifiControllerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host: the stand-ins on loopback, the app pointed at them,
 * then the launcher activity. Writes what the screen shows to target/start/ (screen.txt, screen.png),
 * then signs in as the seed's user 1 and writes the home page it opens (home.txt, home.png).
 * Asserts nothing; not part of the test run (README: mvn test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        BackendStub backend = new BackendStub();
        backend.start();
        WifiControllerStub controller = new WifiControllerStub();
        controller.start();
        // the seed's controllers answer over Wi-Fi at the controller stand-in's port
        org.json.JSONArray controllers = backend.find("controller");
        for (int i = 0; i < controllers.length(); i++) {
            controllers.getJSONObject(i).put("wapPort", String.valueOf(controller.getPort()))
                    .put("wpsPort", String.valueOf(controller.getPort()));
        }
        // The static base URL must be set before any activity is built, so that the app's requests
        // reach the stub.
        VelrirelApi.BASE_URL = backend.getUrl();

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher's class name is only known at run time, hence the unchecked cast.
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Runs the work that startup has posted, so the first dump shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File("target/start");
        out.mkdirs();
        write(activity, new File(out, "screen.txt"), new File(out, "screen.png"));

        // sign in as the seed's user 1 (a customer), then the home page that opens
        ((TextView) activity.findViewById(R.id.et_login_mobile_number)).setText("9876543210");
        ((TextView) activity.findViewById(R.id.et_login_password)).setText("123456");
        activity.findViewById(R.id.btn_login).performClick();
        Intent home = null;
        // Polls for up to ten seconds, idling the looper every 10 ms, because the sign-in reply
        // arrives from a background thread before the next activity is started.
        for (long end = System.currentTimeMillis() + 10000; home == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            home = shadowOf(activity).getNextStartedActivity();
        }
        // If no activity was started in time, the home page is skipped and only the first screen
        // is written.
        if (home != null) {
            Activity dashboard = Robolectric.buildActivity(Dashboard.class, home).setup().get();
            // Two seconds of idling lets Dashboard's background loads settle before the capture.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            write(dashboard, new File(out, "home.txt"), new File(out, "home.png"));
        }
        System.out.println("Screens written to " + out.getAbsolutePath());
        controller.stop();
        backend.stop();
    }

    private static void write(Activity activity, File textFile, File pngFile) throws Exception {
        View root = activity.getWindow().getDecorView();
        try (PrintWriter text = new PrintWriter(textFile, "UTF-8")) {
            text.println(activity.getClass().getSimpleName());
            writeText(root, text);
        }
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(pngFile)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void writeText(View view, PrintWriter text) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // An empty field prints its hint instead; for example, an unfilled password field
            // shows its hint text.
            CharSequence shown = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) {
                text.println(shown);
            }
        }
        // Children are visited in order, so the text follows the view tree depth-first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
