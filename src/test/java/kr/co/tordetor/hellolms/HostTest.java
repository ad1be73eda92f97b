package kr.co.tordetor.hellolms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import lms.LmsServer;

/** Does the host's part (GUIDE.md): the LMS stand-in as the proxy, Firebase's init provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected LmsServer lms;

    @Before
    public void startHost() throws Exception {
        lms = LmsServer.start();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kr.co.tordetor.hellolms.firebaseinitprovider");
    }

    @After
    public void stopHost() {
        lms.stop();
    }

    /** The user's grant of what the permission notice asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Idles the main looper, where Volley and AsyncTask post their results, until done holds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
