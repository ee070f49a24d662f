/*
 * The start: runs the app under Robolectric (its host here) the way Android runs it, against the
 * stand-in API server, and prints what each screen shows (PNGs of them go to target/screens/).
 * It launches the app twice, as a user would: a new device registers and is shown the onboarding
 * video, which then plays through to the watch screen; the second launch opens the watch screen.
 * Then the user plays a video, loves it and goes back, and opens the shop screen and its rows.
 * Run it with the README's start command; -Dapi.url=... points the app at another server.
 */
package apphost;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import com.dortalor.spincasttv.OnboardingVideoActivity;
import com.dortalor.spincasttv.R;
import com.dortalor.spincasttv.ShopActivity;
import com.dortalor.spincasttv.SpincastAPI;
import com.dortalor.spincasttv.StartupActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import apistub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(Integer.getInteger("api.port", 0), "stubs/server/catalogue.txt");
        SpincastAPI.apiBaseUrl = System.getProperty("api.url", server.baseUrl());
        System.out.println("API server: " + SpincastAPI.apiBaseUrl);
        try {
            Activity watch = null;
            for (int launch = 1; launch <= 2; launch++) {
                System.out.println("\n== launch " + launch);
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
                Activity screen = AndroidHost.followToNextScreen(AndroidHost.open(launcher), 20000);
                assertNotNull("the app opened no screen", screen);
                if (screen instanceof OnboardingVideoActivity) {
                    show(screen);
                    AndroidHost.showSurfaces(screen, OnboardingVideoActivity.videoUri);
                    screen = AndroidHost.followToNextScreen(screen, 10000);
                    assertNotNull("the onboarding video opened no screen", screen);
                }
                AndroidHost.runUntil(() -> false, 3000);
                show(screen);
                watch = screen;
            }
            System.out.println("\n== the first New video is picked, loved five seconds in, and left");
            ((RecyclerView) watch.findViewById(R.id.watch_page_new_recycler_view)).getChildAt(0).performClick();
            Activity player = AndroidHost.followToNextScreen(watch, 5000);
            Player playing = ((PlayerView) player.findViewById(R.id.videoView_player)).getPlayer();
            AndroidHost.runUntil(() -> playing.getCurrentPosition() >= 5000, 30000);
            show(player);
            player.findViewById(R.id.exo_love).performClick();
            AndroidHost.back(player);
            AndroidHost.runUntil(() -> false, 2000);
            System.out.println("reports recorded by the API server: " + server.reports());

            System.out.println("\n== the shop screen, started by an intent (its tab says \"Coming soon...\")");
            Activity shop = AndroidHost.open(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
            AndroidHost.runUntil(() -> false, 3000);
            show(shop);
            for (int list : new int[] {R.id.shop_page_timeline_recycler_view, R.id.shop_page_favorites_recycler_view}) {
                ((RecyclerView) shop.findViewById(list)).getChildAt(0).performClick();
                Intent next = shadowOf(shop).peekNextStartedActivity();
                System.out.println("tap on the first row of " + shop.getResources().getResourceEntryName(list) + ": "
                        + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getDataString()));
                if (next.getComponent() != null) {
                    show(AndroidHost.followToNextScreen(shop, 1000));
                } else {
                    shadowOf(shop).getNextStartedActivity();
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity screen) throws Exception {
        System.out.println(AndroidHost.describe(screen));
        Bitmap bitmap = AndroidHost.draw(screen);
        File png = new File("target/screens", screen.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png);
    }
}
