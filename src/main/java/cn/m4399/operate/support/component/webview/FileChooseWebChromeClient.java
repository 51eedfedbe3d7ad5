/*
 * Lets web pages pick files for upload by starting a chooser from the hosting fragment and
 * returning the chosen Uri to the WebView. On API 21 and above, the WebView calls
 * onShowFileChooser, which stores an array callback and starts the intent built from
 * FileChooserParams under REQUEST_SELECT_FILE. The openFileChooser overloads store a single-Uri
 * callback and start an image chooser under FILE_CHOOSER_RESULT_CODE. The fragment must pass its
 * results to onActivityResult, which selects the callback by SDK level and request code, delivers
 * the result and clears the callback. Progress and error-title handling are inherited from the
 * parent client.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.HtmlFragment;

@Keep
public class FileChooseWebChromeClient extends AlWebView.ProgressTitleChromeClient {
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private static final int REQUEST_SELECT_FILE = 100;

    /**
     * Pending callback for the single-Uri path; null when no chooser is waiting.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback for the API 21+ path; null when no chooser is waiting.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    private final HtmlFragment htmlFragment;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    /**
     * Starts an image picker in the named package under REQUEST_SELECT_FILE, so on API 21+ its
     * result reaches the array callback. Returns false when starting the activity throws, for
     * example when that package is not installed.
     */
    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 21+ only REQUEST_SELECT_FILE is handled, and below that only
     * FILE_CHOOSER_RESULT_CODE, matching the path that started the chooser. Each callback is
     * cleared after delivery so that it receives a value only once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessageArray == null) {
                    return;
                }
                uploadMessageArray.onReceiveValue(
                        FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (null == uploadMessage) {
                    return;
                }
                // A cancelled pick or a missing intent yields null, so the page's pending input
                // still completes.
                Uri result = (intent == null || resultCode != Activity.RESULT_OK)
                        ? null
                        : intent.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    // For Android 5.0+
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A chooser that is still pending is answered with null before it is replaced, so its
        // callback is not left waiting.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;
        try {
            htmlFragment.startActivityForResult(fileChooserParams.createIntent(),
                    REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // Returning false tells the WebView that no chooser was shown, so the stored callback
            // is dropped here.
            uploadMessageArray = null;
            ToastUtil.show(ResourceHelper.string("m4399_webview_show_file_chooser_failed"));
            return false;
        }
        return true;
    }

    /**
     * Not part of the public WebChromeClient API; older WebView versions look up these overloads
     * by name.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(fileChooserIntent, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * acceptType and capture are ignored; this overload always asks for images, the same as the
     * other one.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                   String capture) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }
}
