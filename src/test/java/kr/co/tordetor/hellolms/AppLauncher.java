/*
 * Launches the login screen once and reports what it shows, for a person to read rather than to
 * assert. If a first-launch notice is up, its texts are printed, it is accepted and the grant is
 * delivered to the activity by hand; then the search form is opened. The visible texts of the
 * screen and of any open dialog are printed with the college count, and the window is drawn to a
 * PNG with the dialog dimmed over it.
 */
package kr.co.tordetor.hellolms;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches LoginActivity under Robolectric the way the host does, idles until
 * the college list is in, prints what the screen shows and saves target/login-screen.png.
 * With the permission notice of a first launch answered and the search form opened.
 * Not a test: surefire runs it only when named (-Dtest=AppLauncher).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends HostTest {

    @Test
    public void launch() throws Exception {
        // LoginFlow.launch returns once the list has items, a dialog is up, or the activity is
        // finishing.
        LoginActivity activity = LoginFlow.launch();
        RecyclerView list = activity.findViewById(R.id.login_list_college);
        // The latest dialog Robolectric has seen; null when none was shown.
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) { // first launch: the user accepts the permission notice
            printTexts(notice.getWindow().getDecorView());
            LoginFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            // The grant is recorded first, so the permission checks the activity makes agree with
            // the result passed to it next.
            grantPermissions();
            // Robolectric does not deliver a permission result by itself, so request code 1 with
            // both permissions granted is handed in directly.
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            idle();
        }
        activity.findViewById(R.id.login_btn_show_search_form).performClick(); // "학교 찾기"
        idle();

        View root = activity.getWindow().getDecorView();
        // Read again, since the search click may have opened a dialog of its own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        printTexts(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The adapter's current count, after whatever the screen has filtered.
        System.out.println("=== colleges: " + list.getAdapter().getItemCount() + " ===");

        // Sized to the decor view's laid-out size; the white fill keeps transparent areas from
        // saving as black.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // A semi-transparent black (alpha 0x66 of 0xFF) dims the screen behind the dialog.
            canvas.drawColor(0x66000000);
            // Centers the dialog: with a 1080-wide root and a 900-wide dialog the drawing shifts
            // 90 pixels right.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Relative to the working directory the build runs in.
        File png = new File("target/login-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView, buttons included; a view that
     * is not shown is skipped with its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
