/*
 * The start: runs the app under Robolectric (its host here) the way Android runs it, against the
 * stand-in API server, and prints what each screen shows (PNGs of them go to target/screens/).
 * It launches the app twice, as a user would: a new device registers and is shown the onboarding
 * video, which then plays through to the watch screen; the second launch opens the watch screen.
 * Run it with the README's start command; -Dapi.url=... points the app at another server.
 */
package apphost;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dortalor.spincasttv.OnboardingVideoActivity;
import com.dortalor.spincasttv.SpincastAPI;
import com.dortalor.spincasttv.StartupActivity;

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
