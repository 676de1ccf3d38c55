/*
 * Drives MainActivity under Robolectric by calling the WebView clients and download listener it
 * installs, read back from the WebView's shadow, and by sending touches, back presses and
 * download-complete broadcasts. launch builds and sets up a fresh activity, then stores the
 * controller, activity, WebView and shadow in fields that each test uses. Two of MainActivity's
 * static fields are reset before every test. The FileDownloads shadow applies to the whole class
 * and adds the file name and media type of each queried download; Uncommitted applies only to the
 * test that needs a page with no URL.
 */
package com.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;

import com.yxxinglin.xzid20387.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FileDownloads.class)
public class MainActivityTest {
    // Answers COLUMN_LOCAL_FILENAME and COLUMN_MEDIA_TYPE with the request's destination file and type, as a device does.
    @Implements(DownloadManager.class)
    public static class FileDownloads extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Rebuilds whatever rows the stock shadow returns as a two-column cursor, mapping each
            // row's id back to its recorded request for the destination path and MIME type; asking
            // getColumnIndex for any other column gives -1.
            Cursor found = super.query(query);
            MatrixCursor files = new MatrixCursor(new String[] {DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_MEDIA_TYPE});
            while (found.moveToNext()) {
                ShadowRequest request = shadowOf(getRequest(found.getLong(found.getColumnIndex(DownloadManager.COLUMN_ID))));
                files.addRow(new Object[] {request.getDestination().getPath(), request.getMimeType()});
            }
            return files;
        }
    }

    // A page that has not committed yet, as on a device right after loadUrl.
    @Implements(WebView.class)
    public static class Uncommitted extends ShadowWebView {
        @Implementation
        protected String getUrl() {
            return null;
        }
    }

    /**
     * Package MIME type passed to the download listener; the install intent must carry it back.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private static final String FILE = "https://example.com/files/app.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch and replaced on each call, so after a second launch the assertions see only
     * the newer activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private ShadowWebView page;

    @Before
    public void clearStaticFields() throws Exception {
        // These statics outlive an activity and can carry over between tests, so each test starts
        // them at null; a renamed field makes getDeclaredField throw and fails every test.
        for (String name : new String[] {"pendingDownloadUrl", "downloadManager"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void launch(String startUrl) {
        // setup runs create through visible, so the first load and the WebView's onResume have
        // already happened; a null start_url falls back to the web_url resource, as the first test
        // shows.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("start_url", startUrl)).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.main_wv);
        page = shadowOf(web);
    }

    @Test
    public void loadsStartUrlOrWebUrlAndFollowsTheLifecycle() {
        launch(null);
        assertEquals(app.getString(R.string.web_url), page.getLastLoadedUrl());
        launch("https://example.com/news");
        assertEquals("https://example.com/news", page.getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.supportZoom() && settings.getDomStorageEnabled());
        controller.pause().stop().destroy();
        assertTrue(page.wasOnResumeCalled() && page.wasOnPauseCalled() && page.wasDestroyCalled());
    }

    private static void pull(View view, int distance) {
        // obtain takes down time, event time, action, x, y and meta state: DOWN at y 0, then MOVE
        // and UP at y distance, which makes a pull of distance pixels.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 0 : distance, 0));
    }

    @Test
    public void pullPastTheTriggerDistanceReloadsAndProgressDrivesTheSpinner() {
        launch(null);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_srl);
        // The spinner is off at 90 and on at 89; 100 turns it off before the pulls, which matters
        // because the stub layout ignores a pull that starts while refreshing.
        page.getWebChromeClient().onProgressChanged(web, 90);
        assertFalse(refresh.isRefreshing());
        page.getWebChromeClient().onProgressChanged(web, 89);
        assertTrue(refresh.isRefreshing());
        page.getWebChromeClient().onProgressChanged(web, 100);
        // 60 pixels stays under the trigger distance and reloads nothing; 300 passes it, giving
        // one reload and a showing spinner.
        pull(refresh, 60);
        assertEquals(0, page.getReloadInvocations());
        pull(refresh, 300);
        assertEquals(1, page.getReloadInvocations());
        assertTrue(refresh.isRefreshing());
    }

    @Test
    public void otherSchemesOpenOutsideTheAppThenTheHomePageReloads() {
        launch(null);
        WebViewClient client = page.getWebViewClient();
        // Of the two finished pages, the reload after resume at the end goes to the first, not the
        // later one.
        client.onPageFinished(web, "https://example.com/home");
        client.onPageFinished(web, "https://example.com/next");
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/a") || client.shouldOverrideUrlLoading(web, "https://example.com/b"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")).filterEquals(shadowOf(app).getNextStartedActivity()));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.com"));
        // The tel intent was already taken from the queue, so null means the mailto link started
        // no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause().resume();
        assertFalse(loading.isShowing());
        assertEquals("https://example.com/home", page.getLastLoadedUrl());
    }

    @Test
    public void linkThatNoAppTakesClosesTheDialogAndThePageStays() {
        launch(null);
        // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent, as
        // on a device with no app for the scheme.
        shadowOf(app).checkActivities(true);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp://open"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().resume();
        assertEquals(app.getString(R.string.web_url), page.getLastLoadedUrl());
    }

    @Test
    public void customViewGoesFullscreenAndTheBackKeyRestoresThePage() {
        launch(null);
        boolean[] told = {false};
        View video = new View(activity);
        page.getWebChromeClient().onShowCustomView(video, () -> told[0] = true);
        View container = activity.findViewById(R.id.video_fl);
        assertTrue(video.getParent() == container && container.isShown() && container.getKeepScreenOn());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        int fullscreen = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);

        // Back while fullscreen undoes each change above and calls the callback instead of
        // finishing.
        activity.onBackPressed();
        assertTrue(told[0] && web.isShown() && !activity.isFinishing());
        assertFalse(container.isShown() || container.getKeepScreenOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
    }

    private AlertDialog download(String url) {
        // The disposition names app.apk, and 1536 bytes shows as 1.5KB, since 1536 / 1024 = 1.5.
        page.getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=app.apk", APK, 1536);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(app.getSystemService(DownloadManager.class));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs anything the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadDialogEnqueuesOnConfirmOnceAndNothingOnCancel() {
        launch(null);
        AlertDialog dialog = download(FILE);
        assertEquals("下载文件", shadowOf(dialog).getTitle());
        assertEquals("app.apk", text(dialog, R.id.download_name_tv));
        assertEquals("1.5KB", text(dialog, R.id.download_size_tv));
        assertEquals(activity.getExternalFilesDir("download").getAbsolutePath(), text(dialog, R.id.download_path_tv));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(FILE, request.getUri().toString());
        assertEquals(APK, request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/download/app.apk"));

        // A second request for the URL in progress creates no new dialog, so the latest is still
        // the first, and a toast shows instead; cancelling another URL's dialog enqueues nothing.
        assertSame(dialog, download(FILE));
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
        click(download("https://example.com/files/other.apk"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void formatSizeRoundsToTwoDecimalsInEachUnit() {
        launch(null);
        MainActivity.DownloadHandler handler = (MainActivity.DownloadHandler) page.getDownloadListener();
        double k = 1024;
        // 1023 stays in bytes while 1024 moves up a unit; 1.234 * 1024 * 1024 bytes is 1.234 MB,
        // shown as 1.23MB, and whole values keep one decimal, as in 1.0KB.
        assertEquals("1023.0B", handler.formatSize(1023));
        assertEquals("1.0KB", handler.formatSize(k));
        assertEquals("1.23MB", handler.formatSize(1.234 * k * k));
        assertEquals("2.5GB", handler.formatSize(2.5 * k * k * k));
        assertEquals("3.0TB", handler.formatSize(3 * k * k * k * k));
    }

    private void complete(long id) {
        // Broadcasts completion for an id, then idles the main looper so a registered receiver
        // handles it before the test goes on.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completedApkOpensTheInstallerOnAFileProviderUriAndOtherFilesOrUnknownIdsStartNothing() throws Exception {
        launch(null);
        click(download(FILE), DialogInterface.BUTTON_POSITIVE);
        // The shadow numbers requests from 0 in enqueue order, so the apk is id 0 and the png is
        // id 1; the file is written where the request points so that the install URI can be read.
        File apk = new File(shadowOf(downloads().getRequest(0)).getDestination().getPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "PK apk".getBytes());
        page.getDownloadListener().onDownloadStart("https://example.com/a.png", "agent", "", "image/png", 9);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Completing the png, an id of -1 and an id never enqueued all start nothing; only id 0,
        // the apk, opens the installer.
        complete(1);
        complete(-1);
        complete(42);
        assertNull(shadowOf(app).getNextStartedActivity());

        complete(0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertTrue(install.getData().toString().startsWith("content://com.yxxinglin.xzid20387.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads through the content URI, which the FileProvider stub opens as the file written
        // above.
        try (var in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals("PK apk", new String(in.readAllBytes()));
        }
        // After completion the same URL shows a dialog again rather than the in-progress toast.
        assertTrue(download(FILE).isShowing());
    }

    @Test
    public void backKeyGoesBackThenLoadsWebUrlThenExitsOnASecondPressWithinTwoSeconds() {
        launch("https://example.com/news");
        page.getWebViewClient().onPageFinished(web, "https://example.com/news");
        web.loadUrl("https://example.com/news/1");
        // setCanGoBack sets only what canGoBack reports; the first press goes back once, while the
        // press on the first finished page loads the web_url resource instead.
        page.setCanGoBack(true);
        activity.onBackPressed();
        web.loadUrl("https://example.com/news");
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(app.getString(R.string.web_url), page.getLastLoadedUrl());

        page.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("再按一次返回键退出程序！", ShadowToast.getTextOfLatestToast());
        // 2001 ms passes the two-second window, so the next press does not finish but the one
        // right after it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = Uncommitted.class)
    public void backBeforeThePageCommitsWarnsInsteadOfCrashing() {
        launch(null);
        activity.onBackPressed();
        assertEquals("再按一次返回键退出程序！", ShadowToast.getTextOfLatestToast());
    }
}
