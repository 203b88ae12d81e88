/*
 * Robolectric tests of the activity's WebView setup. Each test calls start, which builds the
 * activity with the shadow below in place of WebView, and then checks the recorded scripts, the
 * WebView's text zoom and the content view's padding. Because the shadow only records
 * evaluateJavascript calls, the tests check the text of each script rather than its effect.
 */
package de.tortaza.trinktagebuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadedWebView.class)
public class MainActivityTest {

    // Keeps the page's scripts; the page counts as fully loaded.
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Holds scripts in call order: the tests read index 0 for the first script after start and
         * the last entry for the newest.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    private ActivityController<MainActivity> controller;
    private WebView webView;
    /**
     * This is the shadow's own list, so clearing it here also empties the record.
     */
    private List<String> scripts;

    private void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // The WebView package is registered before setup, so it is already in place when the
        // activity is created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks posted to the main looper, so scripts queued during setup are recorded
        // before the fields are read.
        idle();
        webView = controller.get().getBridge().getWebView();
        scripts = ((LoadedWebView) Shadow.extract(webView)).scripts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start_loadsTheAppPage() throws Exception {
        start();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(controller.get().getAssets().open("public/index.html").available() > 0);
        assertEquals("Trinktagebuch", controller.get().getString(R.string.app_name));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insets_padContentAndGoToThePage() {
        start();
        View content = controller.get().findViewById(android.R.id.content);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(Type.navigationBars(), Insets.of(30, 0, 45, 60))
            .setInsets(Type.ime(), Insets.of(0, 0, 0, 600)).build());
        idle();

        // Left and right come from the navigation bars (30 and 45). Top stays 0 because the status
        // bar height goes to the page instead. Bottom is the keyboard's 600, not the navigation
        // bar's 60.
        assertEquals(List.of(30, 0, 45, 600), List.of(content.getPaddingLeft(), content.getPaddingTop(),
            content.getPaddingRight(), content.getPaddingBottom()));
        // At xxhdpi the density is 3, so the 72 px status bar becomes 72 / 3 = 24 px for the
        // page's top margin, while the bottom margin is 0 px.
        assertTrue(scripts.get(scripts.size() - 1).matches(".*'--rand-oben','24px'.*'--rand-unten','0px'.*"));
    }

    @Test
    public void fontScale_becomesClampedTextZoom() {
        // Each row holds a font scale, the expected zoom and the size label. A scale of 0 falls
        // back to 100, 1.3 gives 130, and 0.5 and 2 are clamped to 85 and 160.
        Object[][] cases = {{0f, 100, "normal"}, {1.3f, 130, "gross"}, {0.5f, 85, "normal"}, {2f, 160, "gross"}};
        for (Object[] c : cases) {
            RuntimeEnvironment.setFontScale((float) c[0]);
            // Each round builds a fresh activity and a new script list, so only the first script
            // of that round is checked.
            start();
            assertEquals(c[1], webView.getSettings().getTextZoom());
            assertTrue(scripts.get(0).matches(".*'--schriftzoom','" + c[1] + "'.*schrift = '" + c[2] + "';"));
        }
    }

    @Test
    public void pageLoaded_setsMarginsAndFontSizeAgain() {
        start();
        scripts.clear();
        // A stale zoom of 50 shows that a page load recomputes the zoom from the default scale of
        // 1, which gives 100.
        webView.getSettings().setTextZoom(50);
        controller.get().getBridge().getWebViewClient().onPageFinished(webView, "https://localhost");
        idle();

        assertEquals(100, webView.getSettings().getTextZoom());
        // The margins script is sent before the font zoom script.
        assertTrue(scripts.get(0).contains("--rand-oben") && scripts.get(1).contains("--schriftzoom"));
    }

    @Test
    public void configurationChange_appliesFontScaleWithoutRecreating() {
        start();
        MainActivity activity = controller.get();
        RuntimeEnvironment.setFontScale(1.5f);
        controller.configurationChange();
        idle();

        // Getting the same instance back means the activity handled the change itself instead of
        // being recreated.
        assertSame(activity, controller.get());
        assertEquals(150, webView.getSettings().getTextZoom());
    }
}
