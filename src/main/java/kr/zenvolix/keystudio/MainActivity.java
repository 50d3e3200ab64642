/*
 * Hosts a full-screen WebView that loads a local web app from one fixed https origin. It serves
 * that app's files from APK assets and from finished recordings by intercepting requests, and
 * blocks everything else. A JavaScript bridge lets the page drive LiveService practice, recording
 * and live capture. The bridge also streams a WAV in base64 chunks into a cache file, which is
 * then copied to a document the user picks. Results reach the page by calling optional window
 * callbacks. Screen-capture consent, runtime permissions and WebView microphone requests pass
 * through the activity's result callbacks, with fields carrying state between each request and its
 * answer.
 */
package kr.zenvolix.keystudio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes shared by startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult branch on them, so each value must stay distinct.
     */
    static final int OPEN = 101, SAVE = 102, CAPTURE = 103, AUDIO_PERMISSION = 104, MIC_PERMISSION = 105;
    /**
     * BASE is the page prefix checked when loading, following links and granting the microphone;
     * HOST is the only host shouldInterceptRequest will serve.
     */
    static final String BASE = "https://keystudio.example/_musiclab/", HOST = "keystudio.example";
    WebView web;
    /**
     * The page's pending file-chooser callback must be answered once, so a new chooser or
     * onDestroy first completes the old one with null.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Cache file for a save in progress; while non-null, beginSave refuses a new save, and the
     * SAVE branch of onActivityResult consumes it.
     */
    File pendingSave;
    /**
     * Volatile because bridge methods read it on a WebView background thread while lifecycle
     * callbacks write it on the main thread.
     */
    volatile boolean resumed;
    /**
     * The single WebView microphone request waiting for the Android permission answer; a newer
     * request denies the older one.
     */
    PermissionRequest microphoneRequest;
    /**
     * Set only when requestCapture had to ask for RECORD_AUDIO first, so that permission result
     * resumes the capture flow.
     */
    boolean captureRequested;
    /**
     * Decides whether consent starts LiveService or CaptureService, and which page callback
     * receives cancellation errors.
     */
    boolean liveRequested;
    boolean bugsOnly = true;
    /**
     * A capture result that arrived while paused; onResume delivers it, and a later result
     * received while paused replaces it.
     */
    JSONObject pendingCaptureResult;
    /**
     * Handles the app-private CAPTURE_RESULT broadcast by building either {error} or {peak, url};
     * the url carries the current time as a query, so every result gets a distinct address.
     */
    final BroadcastReceiver captureResult = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                JSONObject result = new JSONObject();
                if (intent.hasExtra("error")) result.put("error", intent.getStringExtra("error"));
                else {
                    result.put("peak", intent.getDoubleExtra("peak", 0));
                    result.put("url", "https://" + HOST + "/capture.wav?at=" + System.currentTimeMillis());
                }
                // Delivers immediately only while the activity is resumed; otherwise it parks the
                // result for onResume.
                if (resumed) callJS("zenvolixCaptureResult", result);
                else pendingCaptureResult = result;
            } catch (Exception e) { toast(e.getMessage()); }
        }
    };
    /**
     * State of one chunked save: declared and written byte counts, session id, sanitized name and
     * open stream, touched only inside the synchronized Bridge methods.
     */
    long saveExpected, saveWritten; String saveId, saveName; FileOutputStream saveStream;

    /**
     * Exposed to the page as ZenvolixAndroid. These methods run on a WebView binder thread, not the
     * main thread, so UI work goes through runOnUiThread.
     */
    class Bridge {
        @JavascriptInterface public String version() { return "1.5.0"; }
        @JavascriptInterface public String startPractice() {
            // Returns a message for the page instead of starting while the activity is paused or
            // the microphone permission is missing.
            if (!resumed) return "뮤직랩 화면으로 돌아온 뒤 녹음을 시작하세요.";
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                return "앱 설정에서 마이크 권한을 허용한 뒤 다시 시작하세요.";
            return LiveService.startPractice();
        }
        @JavascriptInterface public void stopPractice() { LiveService.stopPractice(); }
        @JavascriptInterface public String practiceState() { return LiveService.practiceState(); }
        @JavascriptInterface public String startRecording() {
            return LiveService.startRecording(getCacheDir());
        }
        @JavascriptInterface public void stopRecording() { LiveService.stopRecording(); }
        @JavascriptInterface public String recordingState() { return LiveService.recordingState(); }
        /**
         * Runs on the UI thread. It refuses while a LiveService instance exists or CaptureService
         * is running. When bugs is true it also requires the named package to be installed,
         * because getApplicationInfo throws NameNotFoundException if it is not.
         */
        @JavascriptInterface public void startLive(final String json, final boolean bugs) { startSession(true, json, bugs); }
        /**
         * The device-sound capture test: the same checks and consent as startLive, with no settings,
         * so consent starts CaptureService.
         */
        @JavascriptInterface public void startCapture(final boolean bugs) { startSession(false, null, bugs); }
        void startSession(final boolean live, final String json, final boolean bugs) {
            runOnUiThread(() -> {
                liveRequested = live;
                if (LiveService.instance != null || CaptureService.running) {
                    captureCancelled("진행 중인 캡처를 먼저 멈춰 주세요."); return;
                }
                if (bugs) {
                    try { getPackageManager().getApplicationInfo("com.neowiz.android.bugs", 0); }
                    catch (PackageManager.NameNotFoundException e) {
                        captureCancelled("벅스 앱을 설치해 주세요. 다른 앱은 ‘기기 미디어 전체’로 시험할 수 있어요."); return;
                    }
                }
                // Status is reset to inactive and the settings are applied before consent is
                // requested, so liveState does not report the previous session.
                bugsOnly = bugs;
                if (live) { LiveService.status = "{\"active\":false}"; LiveService.configure(json); }
                requestCapture();
            });
        }
        @JavascriptInterface public String liveState() { return LiveService.status; }
        /**
         * Forwards new settings to LiveService without checking whether a session is active.
         */
        @JavascriptInterface public void liveSettings(String json) { LiveService.configure(json); }
        @JavascriptInterface public void stopLive() { LiveService.stopLive(); }
        /**
         * Both open calls launch the given package if it has a launch intent, or otherwise open
         * its store page.
         */
        @JavascriptInterface public void openBugs() { runOnUiThread(() -> openApp("com.neowiz.android.bugs", "https://play.google.com/store/apps/details?id=com.neowiz.android.bugs")); }
        @JavascriptInterface public void openSoundAssistant() {
            runOnUiThread(() -> openApp("com.samsung.android.soundassistant", "https://galaxystore.samsung.com/detail/com.samsung.android.soundassistant"));
        }
        // Opens a cache file that receives the WAV in base64 chunks before the user picks a destination.
        @JavascriptInterface public synchronized String beginSave(String name, long bytes) {
            try {
                // Refuses with an empty string if a stream is open, an earlier file still waits
                // for the picker, or the size is outside 1 to 921601024 bytes; any exception also
                // yields an empty string.
                if (saveStream != null || pendingSave != null || bytes <= 0 || bytes > 921601024L) return "";
                saveId = UUID.randomUUID().toString();
                // Replaces characters invalid in file names with underscores, so "a/b:c.wav"
                // becomes "a_b_c.wav"; a null name throws and is caught as a refusal.
                saveName = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                // A random UUID names both the session and the cache file, so a stale id from an
                // earlier session never matches.
                pendingSave = new File(getCacheDir(), "save-" + saveId + ".wav");
                saveExpected = bytes; saveWritten = 0; saveStream = new FileOutputStream(pendingSave);
                return saveId;
            } catch (Exception e) { return ""; }
        }
        @JavascriptInterface public synchronized boolean writeSave(String id, String data) {
            try {
                // The chunk must carry the current id, a stream must be open, and the base64 text
                // must be at most 45000 characters.
                if (!id.equals(saveId) || saveStream == null || data.length() > 45000) return false;
                byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                // Rejects a chunk that would pass the declared size without writing any of it;
                // with 100 expected and 90 written, a 20-byte chunk returns false.
                if (saveWritten + bytes.length > saveExpected) return false;
                saveStream.write(bytes); saveWritten += bytes.length; return true;
            } catch (Exception e) { return false; }
        }
        /**
         * Ignores ids from other sessions. It closes and deletes the cache file, which frees
         * beginSave for a new save.
         */
        @JavascriptInterface public synchronized void abortSave(String id) {
            if (id == null || !id.equals(saveId)) return;
            try { if (saveStream != null) saveStream.close(); } catch (Exception ignored) {}
            saveStream = null;
            if (pendingSave != null) pendingSave.delete();
            pendingSave = null;
        }
        @JavascriptInterface public synchronized void finishSave(String id) {
            try {
                if (!id.equals(saveId) || saveStream == null) return;
                // The stream is closed before the length check, so the file is complete; a
                // mismatch such as 900 written of 1000 declared throws into the catch, which
                // deletes the file and reports failure.
                saveStream.close(); saveStream = null;
                if (saveWritten != saveExpected) throw new IOException("파일 길이가 맞지 않습니다.");
                // The cache file stays in pendingSave until the system create-document picker
                // returns to the SAVE branch of onActivityResult.
                runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/wav")
                    .putExtra(Intent.EXTRA_TITLE, saveName), SAVE));
            } catch (Exception e) {
                if (pendingSave != null) pendingSave.delete();
                pendingSave = null;
                saveResult(false, e.getMessage());
            }
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The frame is padded by the system window insets so the WebView sits inside the system
        // bars.
        FrameLayout frame = new FrameLayout(this); web = new WebView(this); frame.addView(web); frame.setBackgroundColor(0xfff7f8f3);
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(frame);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Remote WebView debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web.addJavascriptInterface(new Bridge(), "ZenvolixAndroid");
        web.setWebViewClient(new WebViewClient() {
            // TLS errors always cancel the load; the error is logged only in debuggable builds.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    Log.w("MusicLabTLS", error.toString());
                handler.cancel();
            }
            // Only the exact index.html and guide.html URLs under BASE load in the WebView, so
            // even an added query string counts as another URL. Other main-frame http or https
            // links go to an external app, and every other navigation is dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                boolean musicLab = (BASE + "index.html").equals(url.toString()) ||
                    (BASE + "guide.html").equals(url.toString());
                if (musicLab) return false;
                if (request.isForMainFrame() && ("https".equals(url.getScheme()) || "http".equals(url.getScheme()))) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
                    catch (Exception e) { toast("브라우저를 열 수 없습니다."); }
                }
                return true;
            }
            // Serves bundled assets and finished recordings, lets the keyshift API through and blocks the rest.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Anything not https on HOST gets an empty 404, so the page cannot load
                // third-party resources.
                if (!"https".equals(url.getScheme()) || !HOST.equals(url.getHost()))
                    return deny();
                String path = url.getPath();
                try {
                    // Returning null for the keyshift API paths (status, separate, or
                    // jobs/<36-char id> with optional /audio) lets the WebView fetch them over the
                    // network.
                    if (path != null && path.matches("/api/keyshift/(status|separate|jobs/[0-9a-f-]{36}(/audio)?)")) return null;
                    // The capture test's clip, at the url the captureResult receiver builds.
                    if ("/capture.wav".equals(path)) return response("audio/wav", new FileInputStream(new File(getCacheDir(), "capture.wav")));
                    // Paths outside /_musiclab/ or containing ".." or a backslash are denied
                    // before the remainder is used as an asset name.
                    if (path == null || !path.startsWith("/_musiclab/") || path.contains("..") || path.contains("\\"))
                        return deny();
                    String asset = path.substring("/_musiclab/".length());
                    // Practice files are served only when LiveService.practice is ready and its id
                    // appears in the path; "-voice.wav" maps to voiceFile and "-backing.wav" to
                    // backingFile.
                    if (asset.matches("practice/[0-9a-f-]{36}-(voice|backing)\\.wav")) {
                        PracticeRecording recording = LiveService.practice;
                        if (recording == null || !recording.ready || !asset.contains(recording.id)) return deny();
                        return response("audio/wav", new FileInputStream(asset.endsWith("-voice.wav")
                            ? recording.voiceFile : recording.backingFile));
                    }
                    // Recordings follow the same rule against LiveService.recording; "-source.wav"
                    // maps to rawFile and "-live.wav" to wetFile.
                    if (asset.matches("recordings/[0-9a-f-]{36}-(source|live)\\.wav")) {
                        LiveRecording recording = LiveService.recording;
                        if (recording == null || !recording.ready || !asset.contains(recording.id)) return deny();
                        return response("audio/wav", new FileInputStream(asset.endsWith("-source.wav")
                            ? recording.rawFile : recording.wetFile));
                    }
                    // MIME type comes from the extension, with text/plain as the default;
                    // "app.wasm" gives application/wasm.
                    String mime = asset.endsWith(".js") ? "text/javascript" :
                        asset.endsWith(".wasm") ? "application/wasm" :
                        asset.endsWith(".css") ? "text/css" :
                        asset.endsWith(".svg") ? "image/svg+xml" :
                        asset.endsWith(".html") ? "text/html" : "text/plain";
                    // A missing asset makes open throw, which the catch turns into a 404.
                    return response(mime, getAssets().open(asset));
                } catch (Exception e) { return deny(); }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Grants only a single audio-capture resource requested from HOST on the default https
            // port while the page is under BASE. A pending earlier request is denied, and the new
            // one is answered at once if the permission is already held.
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    Uri origin = request.getOrigin();
                    boolean trusted = "https".equals(origin.getScheme()) && HOST.equals(origin.getHost()) &&
                        (origin.getPort() == -1 || origin.getPort() == 443) &&
                        web.getUrl() != null && web.getUrl().startsWith(BASE) &&
                        request.getResources().length == 1 &&
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0]);
                    if (!trusted) { request.deny(); return; }
                    if (microphoneRequest != null) microphoneRequest.deny();
                    microphoneRequest = request;
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        completeMicrophone(true);
                    else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION);
                });
            }
            // Clears the pending request only if it is the one being cancelled.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                runOnUiThread(() -> { if (microphoneRequest == request) microphoneRequest = null; });
            }
            // Answers any older chooser with null and opens a picker limited to audio; the OPEN
            // branch of onActivityResult delivers the choice.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
                startActivityForResult(intent, OPEN);
                return true;
            }
        });
        // The action is scoped by package name; on API 33 and later RECEIVER_NOT_EXPORTED admits
        // only this app's own broadcasts.
        IntentFilter filter = new IntentFilter(getPackageName() + ".CAPTURE_RESULT");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(captureResult, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(captureResult, filter);
        web.loadUrl(BASE + "index.html");
    }

    /**
     * Text MIME types get UTF-8. Every served file carries a Content-Security-Policy limiting
     * scripts, styles, images, media and connections to this origin, with blob: for media and
     * connect and wasm evaluation allowed, plus forbidding framing and MIME sniffing.
     */
    WebResourceResponse response(String mime, InputStream stream) {
        WebResourceResponse response = new WebResourceResponse(mime,
            mime.startsWith("text/") ? "UTF-8" : null, stream);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; worker-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self'; media-src 'self' blob:; connect-src 'self' blob:; frame-ancestors 'none'");
        headers.put("X-Content-Type-Options", "nosniff");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * Empty 404 with no headers, used for every refused request.
     */
    WebResourceResponse deny() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", null,
            new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Calls window.<name>(json) only if the page defines it, passing the JSON text as an object
     * literal; evaluateJavascript needs the UI thread.
     */
    void callJS(String name, JSONObject value) {
        runOnUiThread(() -> web.evaluateJavascript(
            "window." + name + " && window." + name + "(" + value.toString() + ")", null));
    }

    void toast(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }

    /**
     * Sends {ok} to zenvolixSaveResult, adding error only when one is given.
     */
    void saveResult(boolean ok, String error) {
        try {
            JSONObject json = new JSONObject(); json.put("ok", ok);
            if (error != null) json.put("error", error);
            callJS("zenvolixSaveResult", json);
        } catch (Exception ignored) {}
    }

    /**
     * Without RECORD_AUDIO it asks for the permission, plus POST_NOTIFICATIONS on API 33 and
     * later, and returns; onRequestPermissionsResult calls back here. Once the permission is held,
     * it asks for screen-capture consent, using the default-display config on API 34 and later.
     */
    void requestCapture() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            captureRequested = true;
            requestPermissions(Build.VERSION.SDK_INT >= 33 ?
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS} :
                new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent intent = Build.VERSION.SDK_INT >= 34
            ? manager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay())
            : manager.createScreenCaptureIntent();
        startActivityForResult(intent, CAPTURE);
    }

    void completeMicrophone(boolean granted) {
        // The request is taken and cleared first so it is answered exactly once; it is granted
        // only if the page is still under BASE.
        PermissionRequest request = microphoneRequest;
        microphoneRequest = null;
        if (request == null) return;
        if (granted && web.getUrl() != null && web.getUrl().startsWith(BASE))
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        else request.deny();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only results[0], the RECORD_AUDIO answer, decides; the notification answer is ignored.
        if (code == MIC_PERMISSION) completeMicrophone(results.length > 0 && results[0] ==
            PackageManager.PERMISSION_GRANTED);
        if (code != AUDIO_PERMISSION || !captureRequested) return;
        captureRequested = false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) requestCapture();
        else captureCancelled("기기 소리 캡처에는 오디오 녹음 권한이 필요합니다. 파일 재생은 권한 없이 사용할 수 있어요.");
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == OPEN) {
            // Passes the picked URI, or null when the user cancels or no data comes back.
            if (fileCallback != null) fileCallback.onReceiveValue(
                result == RESULT_OK && data != null ? new Uri[]{data.getData()} : null);
            fileCallback = null;
        } else if (code == SAVE) {
            final File source = pendingSave;
            pendingSave = null;
            // A null pendingSave means this activity instance never began the save, such as after
            // a restart, so the page is told to save again.
            if (source == null) {
                saveResult(false, "앱이 다시 시작되어 저장을 마치지 못했습니다. 다시 저장해 주세요.");
                return;
            }
            // A cancelled picker deletes the cache file and reports failure with no message.
            if (result != RESULT_OK || data == null) {
                source.delete();
                saveResult(false, null); return;
            }
            Uri target = data.getData();
            // Copies in 64 KiB blocks on a background thread in truncating "w" mode; the cache
            // file is deleted in finally whether the copy succeeds or fails.
            new Thread(() -> {
                try (FileInputStream input = new FileInputStream(source);
                     OutputStream output = getContentResolver().openOutputStream(target, "w")) {
                    if (output == null) throw new IOException("파일을 열 수 없습니다.");
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    saveResult(true, null);
                }
                catch (Exception e) { saveResult(false, "WAV 저장 실패: " + e.getMessage()); }
                finally { source.delete(); }
            }, "zenvolix-save").start();
        } else if (code == CAPTURE && result == RESULT_OK && data != null) {
            // Consent starts the chosen foreground service with the result code, the projection
            // intent and bugsOnly; the live path also tells the page it started.
            startForegroundService(new Intent(this, liveRequested ? LiveService.class : CaptureService.class)
                .putExtra("result", result).putExtra("projection", data)
                .putExtra("bugsOnly", bugsOnly));
            if (liveRequested) try { callJS("zenvolixLiveStarted", new JSONObject().put("ok", true)); } catch (Exception ignored) {}
        } else if (code == CAPTURE) captureCancelled("기기 소리 캡처를 취소했어요.");
    }

    /**
     * Routes the error to the live or the capture callback, depending on liveRequested.
     */
    void captureCancelled(String error) {
        try {
            JSONObject result = new JSONObject(); result.put("error", error);
            callJS(liveRequested ? "zenvolixLiveStarted" : "zenvolixCaptureResult", result);
        } catch (Exception ignored) {}
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true;
        if (pendingCaptureResult != null) {
            // Delivers a capture result that arrived while paused.
            callJS("zenvolixCaptureResult", pendingCaptureResult);
            pendingCaptureResult = null;
        }
    }

    @Override protected void onPause() {
        // resumed is cleared before the page is told it went to the background, so bridge calls
        // made in between already see the paused state.
        resumed = false;
        web.evaluateJavascript("window.zenvolixMicBackground && window.zenvolixMicBackground()", null);
        super.onPause();
    }
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override protected void onDestroy() {
        // Answers pending requests and callbacks, closes any save stream and deletes its file, and
        // removes the bridge before destroying the WebView.
        if (microphoneRequest != null) { microphoneRequest.deny(); microphoneRequest = null; }
        unregisterReceiver(captureResult);
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        try { if (saveStream != null) saveStream.close(); } catch (Exception ignored) {}
        if (pendingSave != null) pendingSave.delete();
        web.removeJavascriptInterface("ZenvolixAndroid");
        web.destroy(); super.onDestroy();
    }

    void openApp(String packageId, String fallbackUrl) {
        try {
            // With no launch intent for the package, it opens the fallback URL; if no app can
            // handle either, a toast asks the user to open it by hand.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageId);
            if (intent == null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
            startActivity(intent);
        } catch (Exception exception) {
            toast("앱을 열지 못했습니다. 직접 실행해 주세요.");
        }
    }
}
