/*
 * Robolectric tests for MainActivity's WebView host. serve sends a synthetic GET to the installed
 * WebViewClient's shouldInterceptRequest. lastScript idles the main looper and returns the last
 * evaluated JavaScript. Both helpers are shared with the other test classes. The tests cover page
 * loading and the serving rules, the chunked save bridge, the file chooser, microphone permission
 * for the page, and opening outside apps.
 */
package kr.zenvolix.keystudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns what the client returns; null means the request is left to the WebView.
     */
    static WebResourceResponse serve(MainActivity activity, String url) {
        WebView web = activity.web;
        // All request fields but the URL are fixed: a main-frame GET with no headers, redirect or
        // gesture.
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
        // The page carries a Content-Security-Policy header beginning with default-src 'self'.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        String text = new String(page.getData().readAllBytes(), "UTF-8");
        // Diagnostic output only; nothing here is asserted.
        System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl() + "\nindex.html " + page.getStatusCode()
            + " " + page.getMimeType() + ": " + text.substring(0, Math.min(80, text.length())).replace('\n', ' '));
        assertTrue(text.contains("app.js"));
        assertEquals("text/javascript", serve(activity, MainActivity.BASE + "app.js").getMimeType());
        WebResourceResponse guide = serve(activity, MainActivity.BASE + "guide.html");
        assertEquals("text/html", guide.getMimeType());
        assertTrue(new String(guide.getData().readAllBytes(), "UTF-8").contains("index.html"));
        // An API path on the app host is not intercepted, so the client returns null.
        assertNull(serve(activity, "https://keystudio.example/api/keyshift/status"));
        // Another host, the host root and a path containing .. are answered with 404 instead of
        // being passed through.
        for (String refused : new String[]{"https://other.example/_musiclab/index.html",
                "https://keystudio.example/index.html", "https://keystudio.example/_musiclab/../x"})
            assertEquals(404, serve(activity, refused).getStatusCode());
    }

    static String lastScript(MainActivity activity) {
        // Idles first so scripts posted to the main looper have run.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    @Test public void chunkedSaveCopiesToThePickedDocument() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = activity.new Bridge();
        byte[] wav = new byte[100];
        for (int i = 0; i < wav.length; i++) wav[i] = (byte) i;
        // beginSave returns a non-empty id; a second begin while one save is open returns an empty
        // string.
        String id = bridge.beginSave("연습/1:2.wav", 100);
        assertFalse(id.isEmpty());
        assertEquals("", bridge.beginSave("other.wav", 100));
        assertTrue(bridge.writeSave(id, Base64.encodeToString(wav, 0, 90, Base64.NO_WRAP)));
        // 90 + 20 would exceed the declared 100 bytes, so the chunk is rejected and not counted;
        // the 10-byte chunk after it completes the file.
        assertFalse(bridge.writeSave(id, Base64.encodeToString(new byte[20], Base64.NO_WRAP)));
        assertTrue(bridge.writeSave(id, Base64.encodeToString(wav, 90, 10, Base64.NO_WRAP)));
        bridge.finishSave(id);
        shadowOf(Looper.getMainLooper()).idle();
        // finishSave opens a create-document picker once the main looper runs.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The slash and colon in the suggested name become underscores.
        assertEquals("연습_1_2.wav", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/saved.wav");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registers a stream for the target URI, so the copy lands in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        // The copy finishes asynchronously, so the test polls until the success script appears.
        while (!"window.zenvolixSaveResult && window.zenvolixSaveResult({\"ok\":true})".equals(lastScript(activity)))
            Thread.sleep(10);
        assertArrayEquals(wav, saved.toByteArray());
        // A save whose chunks fall short of the declared size fails at finishSave.
        id = bridge.beginSave("short.wav", 100);
        assertTrue(bridge.writeSave(id, Base64.encodeToString(wav, 0, 90, Base64.NO_WRAP)));
        bridge.finishSave(id);
        assertEquals("window.zenvolixSaveResult && window.zenvolixSaveResult({\"ok\":false,\"error\":\"파일 길이가 맞지 않습니다.\"})",
            lastScript(activity));
        // The failed save frees the slot, so a new begin succeeds.
        assertFalse(bridge.beginSave("again.wav", 100).isEmpty());
    }

    @Test public void fileChooserHandsOnThePickedAudio() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        Uri song = Uri.parse("content://media/audio/7");
        // Runs once with a picked file and once with a cancel.
        for (Uri choice : new Uri[]{song, null}) {
            // Reset to a non-null empty array, so a callback that passes null on cancel is
            // visible.
            picked[0] = new Uri[0];
            assertTrue(chrome.onShowFileChooser(activity.web, uris -> picked[0] = uris, null));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
            assertEquals("audio/*", chooser.getType());
            if (choice != null) shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(choice));
            else shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
            assertArrayEquals(choice == null ? null : new Uri[]{song}, picked[0]);
        }
    }

    @Test public void pageMicrophoneIsGrantedOnlyToTheMusicLab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        String[] answers = new String[3];
        // Two requests come from the app's origin and one from another origin.
        String[] origins = {"https://keystudio.example", "https://keystudio.example", "https://other.example"};
        for (int i = 0; i < 3; i++) {
            int request = i;
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origins[request]); }
                public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
                public void grant(String[] resources) { answers[request] = "grant " + Arrays.toString(resources); }
                public void deny() { answers[request] = "deny"; }
            });
            shadowOf(Looper.getMainLooper()).idle();
            // The first request waits for the system permission dialog; the second is granted
            // directly because the permission is now held.
            if (i == 0) {
                // Without the permission the system asks first; the answer grants the page.
                assertNull(answers[0]);
                assertEquals(MainActivity.MIC_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                activity.onRequestPermissionsResult(MainActivity.MIC_PERMISSION,
                    new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
        String granted = "grant [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]";
        // Grants pass exactly the audio-capture resource; the foreign origin is denied.
        assertArrayEquals(new String[]{granted, granted, "deny"}, answers);
    }

    @Test public void openAppsLaunchOrShowTheirStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = activity.new Bridge();
        assertEquals("1.5.0", bridge.version());
        // Registers a launcher activity for this package, so openSoundAssistant finds it and
        // starts it.
        ComponentName assistant = new ComponentName("com.samsung.android.soundassistant", "com.samsung.android.soundassistant.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(assistant);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(assistant, launcher);
        bridge.openSoundAssistant();
        assertEquals(assistant, shadowOf(activity).getNextStartedActivity().getComponent());
        // This app is not registered, so the bridge opens its store page with ACTION_VIEW.
        bridge.openBugs();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.neowiz.android.bugs", store.getDataString());
    }
}
