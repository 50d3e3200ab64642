package kr.zenvolix.keystudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebResourceResponse serve(MainActivity activity, String url) {
        WebView web = activity.web;
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void startLoadsAndServesTheMusicLab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.BASE + "index.html", shadowOf(activity.web).getLastLoadedUrl());
        WebResourceResponse page = serve(activity, MainActivity.BASE + "index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        String text = new String(page.getData().readAllBytes(), "UTF-8");
        System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl() + "\nindex.html " + page.getStatusCode()
            + " " + page.getMimeType() + ": " + text.substring(0, Math.min(80, text.length())).replace('\n', ' '));
        assertTrue(text.contains("<"));
        assertNull(serve(activity, "https://keystudio.example/api/keyshift/status"));
        for (String refused : new String[]{"https://other.example/_musiclab/index.html",
                "https://keystudio.example/index.html", "https://keystudio.example/_musiclab/../x"})
            assertEquals(404, serve(activity, refused).getStatusCode());
    }
}
