package kr.co.tordetor.hellolms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.tordetor.hellolms.db.DBHelper;
import lms.LmsServer;

/**
 * Does the host's part (GUIDE.md): the LMS stand-in as the proxy, Firebase's init provider. The
 * JDK's own TLS, which the stand-in's https speaks, runs with the JDK's security providers alone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class HostTest {
    protected LmsServer lms;

    @Before
    public void startHost() throws Exception {
        lms = LmsServer.start();
        forgetDatabaseHelper();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kr.co.tordetor.hellolms.firebaseinitprovider");
    }

    /** A new process: no DBHelper, nor FileProvider roots of an earlier run's folders. */
    private static void forgetDatabaseHelper() throws Exception {
        Field dbHelper = DBHelper.class.getDeclaredField("dbHelper");
        dbHelper.setAccessible(true);
        dbHelper.set(null, null);
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The app's process starts again (a later launch): the application is created anew from what it saved. */
    public static void restartProcess() throws Exception {
        forgetDatabaseHelper();
        ((AppManager) RuntimeEnvironment.getApplication()).onCreate();
    }

    @After
    public void stopHost() throws Exception {
        lms.stop();
        setWebViewProvider(null);
    }

    /**
     * The phone's WebView provider answers FileChooserParams.parseResult; Robolectric has none.
     * This does its part: a picked file's Uri from the result intent.
     */
    public static void installWebViewFileChooserStatics() throws Exception {
        ClassLoader loader = WebView.class.getClassLoader();
        Class<?> staticsClass = Class.forName("android.webkit.WebViewFactoryProvider$Statics", false, loader);
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{staticsClass}, (proxy, method, args) -> {
            if ("parseFileChooserResult".equals(method.getName())) {
                Intent data = (Intent) args[1];
                return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null
                        ? new Uri[]{data.getData()} : null;
            }
            return null;
        });
        Class<?> providerClass = Class.forName("android.webkit.WebViewFactoryProvider", false, loader);
        setWebViewProvider(Proxy.newProxyInstance(loader, new Class<?>[]{providerClass},
                (proxy, method, args) -> "getStatics".equals(method.getName()) ? statics : null));
    }

    private static void setWebViewProvider(Object provider) throws Exception {
        Field field = Class.forName("android.webkit.WebViewFactory", false, WebView.class.getClassLoader())
                .getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        field.set(null, provider);
    }

    /** The user's grant of what the permission notice asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs what is due on the main looper, a moment of the clock passing. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper, where Volley and AsyncTask post their results, until done holds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        do {
            idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!done.getAsBoolean());
    }
}
