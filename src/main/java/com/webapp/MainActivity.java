/*
 * Hosts a WebView app. onCreate loads either the start_url extra or a default URL, and a
 * swipe-to-refresh spinner tracks page progress. Non-web links are handed to other apps, and the
 * first finished URL is reloaded when the activity resumes after such a hand-off. Downloads are
 * confirmed in a dialog and queued with DownloadManager. A static pending URL and the
 * DownloadManager are shared with the static receiver, which clears the pending URL on completion
 * and opens downloaded APKs for install. Back presses step through fullscreen video, page history,
 * the default page and a two-press exit.
 */
package com.webapp;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yxxinglin.xzid20387.R;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so DownloadReceiver can clear it. It holds the URL of the last queued download, so
     * another tap on that link only shows a toast until a download-complete broadcast arrives.
     */
    private static String pendingDownloadUrl;
    private WebView webView;
    private WebChromeClient chromeClient;
    /**
     * Shared with DownloadReceiver, which fetches the service itself when this is still null in
     * the process.
     */
    private static DownloadManager downloadManager;
    private String startUrl;
    /**
     * The first URL whose page finished loading. Back presses stop walking history here, and it is
     * reloaded after returning from an external app.
     */
    private String homeUrl;
    private boolean inFullscreen;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True for 2000 ms after the first back press at the exit stage; a second press in that window
     * finishes the activity.
     */
    private boolean exitPrimed;
    private ProgressDialog loadingDialog;
    /**
     * Set once an external app was started for a link. While it is true, further non-web links are
     * ignored, and onResume clears it.
     */
    private boolean externalLaunched;

    /**
     * Pull-to-refresh reloads the current page, with a trigger distance of 100 dp in pixels. The
     * spinner starts shown because initWebView has already begun the first load.
     */
    private void initRefresh() {
        refreshLayout = findViewById(R.id.refresh_srl);
        refreshLayout.setDistanceToTriggerSync(dpToPx(MainActivity.this, 100));
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        refreshLayout.measure(0, 0);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }

    /**
     * Reads the optional start_url extra, configures the WebView and its three callbacks, then
     * starts the first load. The DownloadManager is fetched only when the shared static is still
     * null.
     */
    private void initWebView() {
        startUrl = getIntent().getStringExtra("start_url");
        if (downloadManager==null) downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        webView = findViewById(R.id.main_wv);
        webView.setInitialScale(1);
        WebSettings s = webView.getSettings();
        s.setLoadWithOverviewMode(true);//加载完毕缩小到页面大小
        s.setJavaScriptEnabled(true);//支持加载JavaScript
        s.setSupportZoom(true);//支持页面缩放
        s.setBuiltInZoomControls(true);//支持页面缩放
        s.setDisplayZoomControls(false);//是否显示缩放按钮
        s.setUseWideViewPort(true);//支持viewport宽视口
        s.setJavaScriptCanOpenWindowsAutomatically(true);//允许js弹出窗口
        s.setAllowFileAccess(true);//允许openfile
        s.setDomStorageEnabled(true);//使用DOM存储
        s.setDefaultTextEncodingName("UTF-8");//设置编码
        s.setAllowContentAccess(true);//允许访问content URL
        s.setDatabaseEnabled(true);//使用数据库
        s.setDatabasePath(getCacheDir().getAbsolutePath() + "/webdb");
        s.setGeolocationEnabled(true);//使用geolocation
        s.setGeolocationDatabasePath(getCacheDir().getAbsolutePath() + "/webgeodb");
        webView.setWebViewClient(new PageWebViewClient());

        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);

        webView.setDownloadListener(new DownloadHandler());

        //开始加载页面
        if(startUrl==null) webView.loadUrl(getString(R.string.web_url));
        else webView.loadUrl(startUrl);
    }

    /**
     * Multiplies by the display density and rounds, e.g. 100 dp at density 2.75 gives 275 px. Zero
     * or negative input is returned as its int cast with no scaling.
     */
    public int dpToPx(Context context, float dp) {
        if (dp <= 0.0F) return (int)dp;

        float scale=context.getResources().getDisplayMetrics().density;
        return Math.round(dp*scale);
    }

    class PageWebViewClient extends WebViewClient {
        /**
         * Only the first finished URL is recorded. onBackPressed resets it to null before loading
         * the default page, so that page becomes the new home.
         */
        public void onPageFinished(WebView view, String url) {
            if(homeUrl==null) homeUrl = url;
        }

        /**
         * Plain http and https links stay in the WebView. Any other scheme goes to an app via
         * ACTION_VIEW behind a non-cancelable progress dialog, and the URL is consumed even when
         * no app could take it.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("http://")) return false;
            if(url.startsWith("https://")) return false;

            //外链
            if(externalLaunched) return true;

            //跳转外部应用
            loadingDialog = ProgressDialog.show(MainActivity.this, null, "正在加载中...");
            loadingDialog.setCancelable(false);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                externalLaunched = true;
                return true;
            } catch(Exception e) {
                e.printStackTrace();
                loadingDialog.dismiss();
            }

            return true;
        }
    }

    /**
     * Shows fullscreen web video by moving the custom view into the video_fl container and hiding
     * the WebView, then restores both on hide. The inFullscreen flag lets onBackPressed route the
     * back key here.
     */
    class FullscreenChromeClient extends WebChromeClient {
        FrameLayout videoContainer;
        CustomViewCallback customViewCallback;

        private void enterFullscreen(View v) {
            inFullscreen = true;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (webView.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.INVISIBLE);
            }
            videoContainer = findViewById(R.id.video_fl);
            videoContainer.setKeepScreenOn(true);
            videoContainer.addView(v, FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            if (videoContainer.getVisibility() != View.VISIBLE) {
                videoContainer.setVisibility(View.VISIBLE);
            }

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        private void exitFullscreen() {
            inFullscreen = false;

            //关闭全屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
            }
            // Tells the WebView its custom view is gone before the container drops it.
            if (customViewCallback != null) customViewCallback.onCustomViewHidden();
            if (videoContainer != null) {
                videoContainer.setKeepScreenOn(false);
                videoContainer.removeAllViews();
                if (videoContainer.getVisibility() == View.VISIBLE) {
                    videoContainer.setVisibility(View.GONE);
                }
                videoContainer = null;
            }

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Clears only the fullscreen bit and leaves the other window flags as they were.
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            customViewCallback = callback;

            enterFullscreen(view);
        }

        @Override
        public void onHideCustomView() {
            exitFullscreen();
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // The spinner is on while progress is below 90 and off from 90 up. Checking
            // isRefreshing first avoids repeated calls, e.g. progress 10, 50 and 80 turn it on
            // once, and 90 turns it off.
            if(newProgress<90 && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            } else if(newProgress>=90 && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Asks the user to confirm each download in a dialog showing its name, size and target folder.
     * On confirmation it queues the file with DownloadManager into the app's external download
     * folder.
     */
    class DownloadHandler implements DownloadListener {
        private void startDownload(String url, String fileName, String mimetype) {
            // Recorded before enqueueing, so a second tap on the same link is caught by
            // onDownloadStart.
            pendingDownloadUrl = url;
            Toast.makeText(MainActivity.this, "开始下载...", Toast.LENGTH_SHORT).show();

            //生成下载请求实体
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimetype);//设置文件类型
            req.setDestinationInExternalFilesDir(MainActivity.this, "download", fileName);//设置下载文件的存放路径
            //若为apk直接安装
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && !mimetype.equals("application/vnd.android.package-archive"))
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(req);//添加并开始下载
        }

        public float round2(float num) {
            return roundTo(num, 2);
        }

        /**
         * Rounds to n decimals by scaling with 10 to the n, e.g. n = 2 gives den 100, so 1.23456
         * becomes round(123.456) = 123, then 123 / 100 = 1.23. Any n below 1 rounds to a whole
         * number.
         */
        public float roundTo(float num, int n) {
            if (n < 1) return Math.round(num);
            float den = 10.0F;
            for (int i = 1; i < n; i++) den *= 10.0F;
            return Math.round(num * den)/den;
        }

        /**
         * Divides by 1024 until the value is below 1024, then appends the unit. For example, 1536
         * bytes gives 1.5KB, and 500 bytes gives 500.0B because round2 returns a float. Anything
         * from 1024 GB up is shown in TB.
         */
        public String formatSize(double byteSize) {
            if (byteSize<1024.0d) return round2((float)byteSize) + "B";
            if ((byteSize/=1024.0d)<1024.0d) return round2((float)byteSize) + "KB";
            if ((byteSize/=1024.0d)<1024.0d) return round2((float)byteSize) + "MB";
            if ((byteSize/=1024.0d)<1024.0d) return round2((float)byteSize) + "GB";
            return round2((float)(byteSize/1024.0d)) + "TB";
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
            // The same URL is still pending, so only a toast is shown and no second dialog.
            if(pendingDownloadUrl!=null && pendingDownloadUrl.equals(url)) {
                Toast.makeText(MainActivity.this, "正在下载...", Toast.LENGTH_SHORT).show();
                return;
            }

            //生成dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("下载文件");

            //获取文件名
            final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

            //生成view
            final View view = View.inflate(MainActivity.this, R.layout.download_dialog, null);
            ((TextView)view.findViewById(R.id.download_name_tv)).setText(fileName);
            ((TextView)view.findViewById(R.id.download_size_tv)).setText(formatSize(contentLength));
            ((TextView)view.findViewById(R.id.download_path_tv)).setText(getExternalFilesDir("download").getAbsolutePath());
            builder.setView(view);

            //设置按钮
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    startDownload(url, fileName, mimetype);
                }
            });
            builder.setNegativeButton("取消", null);

            //生成并显示
            builder.create().show();
        }
    }

    /**
     * Being static, it holds no activity reference and reaches the DownloadManager and the pending
     * URL through the outer class's static fields.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        public static void openApk(Context context, String downloadedPath) {
            File dest = new File(downloadedPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the context here may not be an activity, such as the
            // receiver's own context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                // From Android N a file URI may not be passed to another app. A FileProvider
                // content URI under the package name plus .fileprovider is used instead, with read
                // access granted to the installer.
                uri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", dest);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(dest);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }

        private void handleComplete(Context context, long id) {
            // -1 is the default that onReceive uses when the broadcast carries no download id.
            if(id==-1) return;

            String downloadedPath = getDownloadedPath(context, id);
            if(downloadedPath==null || downloadedPath.length()==0) return;
            if(!"application/vnd.android.package-archive".equals(downloadManager.getMimeTypeForDownloadedFile(id))) return;//其他文件由下载通知打开

            openApk(context, downloadedPath);
        }

        public String getDownloadedPath(Context context, long id) {
            // The receiver may run before any MainActivity set the shared manager, so it is
            // fetched here on demand. handleComplete relies on this call coming before its own use
            // of downloadManager.
            if(downloadManager==null) downloadManager = (DownloadManager)context.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            Cursor c = null;
            try {
                c = downloadManager.query(query);
                if(c==null) return null;
                // No row for this id yields null, which handleComplete treats as nothing to open.
                if(!c.moveToFirst()) return null;

                return c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
            } finally {
                if(c != null) c.close();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Any completed download clears the pending URL, not only the one it was set for.
                pendingDownloadUrl = null;
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                handleComplete(context, id);
            }
        }
    }

    /**
     * Handles back in priority order: leave fullscreen video, then go back in history unless
     * already on the home URL. Next it reloads the default page once if the activity started with
     * start_url, and last it needs two presses within 2000 ms to exit.
     */
    @Override
    public void onBackPressed() {
        if(inFullscreen) {
            chromeClient.onHideCustomView();//关闭全屏视频播放
            return;
        }

        if(webView.getUrl()!=null && !webView.getUrl().equals(homeUrl) && webView.canGoBack()) {
            webView.goBack();//优先后退
            return;
        }

        //重新加载主页
        if(startUrl!=null) {
            // Clearing both makes the default page the new home and sends the next back press
            // there on to the exit stage.
            startUrl = null;
            homeUrl = null;
            webView.loadUrl(getString(R.string.web_url));
            return;
        }

        //退出
        if(exitPrimed) finish();
        else {
            exitPrimed = true;
            Toast.makeText(MainActivity.this, "再按一次返回键退出程序！", Toast.LENGTH_SHORT).show();
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPrimed = false;
                }
            }, 2000);//恢复exitPrimed
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initWebView();
        initRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //释放webview资源
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //恢复webview
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) webView.onResume();

        // On return from an external app, the loading dialog is closed and the home URL is
        // reloaded.
        if(externalLaunched) {
            externalLaunched = false;
            if(loadingDialog!=null) loadingDialog.dismiss();
            webView.loadUrl(homeUrl);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) webView.onPause();
    }
}
