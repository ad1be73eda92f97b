/*
 * Tests the web chrome client that the absence-add screen exposes, using Robolectric with a
 * freshly built activity in each test. Each test calls one group of callbacks directly: file
 * chooser, popup windows, JavaScript alert and confirm, or the full-screen custom view. It then
 * checks what the callback leaves behind, such as started intents, the view tree or dialog state.
 * The file-chooser tests also feed an activity result back through the shadow activity and assert
 * on the Uri array that reaches the page callback.
 */
package kr.co.tordetor.hellolms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceAddActivity;

public class MainWebChromeClientTest extends HostTest {

    /**
     * Each call builds, creates, starts and resumes a new activity, so no chrome client, web view
     * or dialog state carries over between tests.
     */
    private ApprovedAbsenceAddActivity host() {
        return Robolectric.buildActivity(ApprovedAbsenceAddActivity.class).setup().get();
    }

    @Test
    public void fileChooserHandsThePickedUriToThePage() throws Exception {
        // This base-class helper is called only in this test, and it runs before the activity is
        // built.
        installWebViewFileChooserStatics();
        ApprovedAbsenceAddActivity host = host();
        // The one-element array lets the lambda store the delivered Uri array. The slot stays null
        // until an activity result reaches the callback.
        Uri[][] received = new Uri[1][];
        // The file chooser params argument is null. The assertions below rely only on the request
        // code and the intents the client wraps.
        host.getMainWebChromeClient().onShowFileChooser(host.getWebView(), value -> received[0] = value, null);

        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        // The chooser must go out under this request code, because the result below is routed back
        // to the client by it.
        assertEquals(MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP, chooser.requestCode);
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The camera permission is not granted here, so the chooser carries no initial intents.
        // The next test grants it and finds a capture intent in that slot.
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers RESULT_OK with the picked data Uri to the activity under the
        // chooser's request code. The client must then pass exactly that one Uri to the stored
        // page callback.
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void cameraCaptureIsOfferedWithCameraPermission() {
        // The permission is granted before the activity is built, so the client sees it when it
        // assembles the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ApprovedAbsenceAddActivity host = host();
        Uri[][] received = new Uri[1][];
        host.getMainWebChromeClient().onShowFileChooser(host.getWebView(), value -> received[0] = value, null);

        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        Parcelable[] initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The capture intent is the first initial intent, offered next to the gallery picker.
        Intent camera = (Intent) initial[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is a Uri on the app's file provider authority. The test keeps it
        // because this same Uri must come back to the page.
        assertEquals("kr.co.tordetor.hellolms.fileprovider", output.getAuthority());

        // the camera answers with no data: the page gets the capture file
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, received[0]);
    }

    @Test
    public void popupWindowIsAddedAndClosed() {
        ApprovedAbsenceAddActivity host = host();
        WebView webView = host.getWebView();
        // WebViewTransport is an inner class of WebView, so it is created through the parent
        // instance. The client is expected to place the new child web view into it.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // As the platform does, the message carries the transport as its obj, so the client can
        // fill it and send the message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);

        // The arguments are isDialog false and isUserGesture true. A true return means the client
        // handled the window itself and added one child to the parent web view.
        assertTrue(host.getMainWebChromeClient().onCreateWindow(webView, false, true, message));
        assertEquals(1, webView.getChildCount());
        WebView child = (WebView) webView.getChildAt(0);
        assertSame(child, transport.getWebView());
        assertTrue(child.getSettings().getJavaScriptEnabled());

        // Closing the popup removes the child, which leaves the parent with no children again.
        host.getMainWebChromeClient().onCloseWindow(child);
        assertEquals(0, webView.getChildCount());
    }

    @Test
    public void pageAlertIsConfirmedByItsButtonAndReleased() {
        ApprovedAbsenceAddActivity host = host();
        MainWebChromeClient chrome = host.getMainWebChromeClient();
        boolean[] done = new boolean[1];
        // The JsResult receiver flips done when the dialog confirms or cancels the result.
        // getResult() is true only after a confirm.
        JsResult result = new JsResult(r -> done[0] = true);

        assertTrue(chrome.onJsAlert(host.getWebView(), "http://lms.hanbit.example/", "저장되었습니다.", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button click posted before done and the result
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertTrue(result.getResult());

        // A confirm gets a no-op receiver. This half checks only that releaseJSAlertDialog
        // dismisses a showing dialog without any button being pressed.
        chrome.onJsConfirm(host.getWebView(), "http://lms.hanbit.example/", "삭제하시겠습니까?", new JsResult(r -> { }));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        chrome.releaseJSAlertDialog();
        assertFalse(confirm.isShowing());
    }

    @Test
    public void customViewIsFullScreenUntilHidden() {
        ApprovedAbsenceAddActivity host = host();
        MainWebChromeClient chrome = host.getMainWebChromeClient();
        // Any View can serve as the custom view passed to the client.
        View video = new View(host);
        boolean[] hidden = new boolean[1];

        // The lambda records whether the client calls the custom view callback when full screen
        // ends.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(chrome.isFullScreenMode());
        // The custom view is attached directly to the window's decor view, not inside the web
        // view.
        assertSame(host.getWindow().getDecorView(), video.getParent());

        chrome.onHideCustomView();
        assertFalse(chrome.isFullScreenMode());
        // On hide, the view is detached, the callback has been called and full-screen mode is off.
        // The web view is still in place.
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertNotNull(host.getWebView());
    }
}
