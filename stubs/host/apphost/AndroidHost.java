/*
 * Stand-in for the Android system's part around the app, under Robolectric (the host here): it
 * creates and starts the services that the app asks for, runs the main looper while the app's
 * background threads work, opens the screen that the app starts, creates the window surfaces that
 * Android would create, and tells the media player stand-in how long the raw onboarding video is.
 * It holds none of the app's logic. Used by the start (AppStart) and by the tests.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class AndroidHost {

    /** Length of src/main/res/raw/onboarding_video.mp4, which the media player stand-in can't read. */
    public static final int ONBOARDING_VIDEO_MS = 2000;

    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private AndroidHost() {}

    /** Runs the main looper, letting background threads work between turns, until done or timeoutMs. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        return runUntil(null, done, timeoutMs);
    }

    /** The same, drawing the window (when one is given) at each turn as the display would, which settles its animations. */
    public static boolean runUntil(Activity shown, BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (shown != null) {
                draw(shown);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** This run's application; what was kept for an earlier one (an earlier test's) is dropped. */
    private static Application application() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
            screens.clear();
        }
        return app;
    }

    /** Creates (once per application) and starts every service that the app has asked for since. */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices() throws ClassNotFoundException {
        Application app = application();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Runs the app (its services included) until it starts another screen or finishes `from`, then
     * opens that screen; null when `from` finished without one, or nothing came within timeoutMs.
     */
    public static Activity followToNextScreen(Activity from, long timeoutMs) throws ClassNotFoundException {
        Application app = application();
        Intent[] next = new Intent[1];
        long end = System.currentTimeMillis() + timeoutMs;
        while (next[0] == null && System.currentTimeMillis() < end) {
            startRequestedServices();
            runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null || from.isFinishing(), 100);
            if (next[0] == null && from.isFinishing()) {
                return null;
            }
        }
        return next[0] == null ? null : open(next[0]);
    }

    /** Opens the screen an intent names, as Android does: created, started, resumed and shown. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        application();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The back key; a screen that finishes is then paused, stopped and destroyed, as Android does. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        if (activity.isFinishing() && screens.containsKey(activity)) {
            screens.remove(activity).pause().stop().destroy();
        }
    }

    /** The media player stand-in learns the raw video's length; the window's surfaces are created. */
    public static void showSurfaces(Activity activity, Uri video) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video),
                new ShadowMediaPlayer.MediaInfo(ONBOARDING_VIDEO_MS, 0));
        for (SurfaceView view : find(activity.getWindow().getDecorView(), SurfaceView.class)) {
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
    }

    /** Draws the activity's window into a bitmap, as the display would. */
    public static Bitmap draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The screen's name, then each list by id with the texts of its rows. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        for (WebView page : find(activity.getWindow().getDecorView(), WebView.class)) {
            text.append("\n  web page ").append(shadowOf(page).getLastLoadedUrl());
        }
        for (RecyclerView list : find(activity.getWindow().getDecorView(), RecyclerView.class)) {
            String id = list.getId() == View.NO_ID ? "list" : activity.getResources().getResourceEntryName(list.getId());
            text.append("\n  ").append(id).append(" (").append(list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()).append(" rows)");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                for (TextView view : find(list.getChildAt(i), TextView.class)) {
                    texts.add(view.getText().toString());
                }
                text.append("\n    ").append(String.join(" | ", texts));
            }
        }
        return text.toString();
    }

    /** Every view of that type in the tree, in drawing order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
