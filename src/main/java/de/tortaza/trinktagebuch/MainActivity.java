package de.tortaza.trinktagebuch;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Hält den Webinhalt frei von Systemleisten, Display-Aussparung und
 * Bildschirmtastatur. Der obere Rand wird nicht als Innenabstand gesetzt,
 * sondern als CSS-Variable an die Seite gegeben; unten bleibt die
 * CSS-Variable immer 0 px. Zusätzlich wird die Systemschriftgröße
 * an die WebView übernommen.
 */
public class MainActivity extends BridgeActivity {

    // Oberer Systemrand in dp, wird als '--rand-oben' an die Seite gegeben.
    private int randObenDp = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            // Systemleisten und Display-Aussparung ...
            Insets barsAndCutout = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // und die Bildschirmtastatur als untere Grenze, wenn sie offen ist.
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The keyboard inset usually already covers the navigation bar, so the larger value is
            // used instead of the sum.
            int unten = Math.max(barsAndCutout.bottom, ime.bottom);
            v.setPadding(barsAndCutout.left, 0, barsAndCutout.right, unten);

            // Oben kein Innenabstand: der Rand geht als CSS-Variable an die Seite.
            float dichte = getResources().getDisplayMetrics().density; // Pixel → dp
            // Example: a 72 px status bar at density 3.0 gives 24 dp.
            this.randObenDp = Math.round(barsAndCutout.top / dichte);
            randSetzen();

            // CONSUMED stops the insets from reaching child views, so the WebView does not pad
            // itself a second time on top of this padding.
            return WindowInsetsCompat.CONSUMED;
        });

        if (getBridge() != null) {
            // Nach dem Laden der Seite Ränder und Schriftgröße erneut anwenden.
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    // A newly loaded document loses the CSS variables set on the previous one, so
                    // they are set again here.
                    randSetzen();
                    schriftgroesseUebernehmen();
                }
            });
        }
        // On first start the page may not be loaded yet; the page listener covers that case.
        schriftgroesseUebernehmen();
    }

    private void schriftgroesseUebernehmen() {
        if (getBridge() == null) return;
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;

        // Systemschriftgröße als Textzoom in Prozent, begrenzt auf 85 bis 160.
        // Ein ungültiger Wert (<= 0) zählt als 1,0.
        float deviceScale = getResources().getConfiguration().fontScale;
        if (deviceScale <= 0) deviceScale = 1.0f;

        // Example: fontScale 1.3 gives 130 and the 'gross' attribute, 0.8 is raised to 85, and 2.0
        // is capped at 160.
        final int textZoom = Math.max(85, Math.min(160, Math.round(deviceScale * 100)));
        webView.post(() -> {
            WebSettings settings = webView.getSettings();
            settings.setTextZoom(textZoom);

            // Zoomwert als CSS-Variable und ab 130 % das Data-Attribut 'gross' für CSS-Selektoren.
            String js = "document.documentElement.style.setProperty('--schriftzoom','" + textZoom + "');"
                + "document.documentElement.dataset.schrift = " + (textZoom >= 130 ? "'gross'" : "'normal'") + ";";

            webView.evaluateJavascript(js, null);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        schriftgroesseUebernehmen();
    }

    // Schreibt die Randwerte als CSS-Variablen in die WebView.
    private void randSetzen() {
        if (getBridge() == null) return;
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;
        // Unten bleibt immer 0 px.
        String js = "document.documentElement.style.setProperty('--rand-oben','"
            + randObenDp + "px');"
            + "document.documentElement.style.setProperty('--rand-unten','0px');";
        // post defers the script to the UI thread's message queue.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
