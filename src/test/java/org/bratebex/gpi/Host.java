package org.bratebex.gpi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bratebex.gpi.service.ImageService;
import org.bratebex.gpi.stub.CollectionServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of running the app under Robolectric, for the tests that extend it: the
 * stand-in server, the real ImageService for bindService, the activities that the app starts,
 * and a main looper driven until the screen shows a result.
 */
@RunWith(RobolectricTestRunner.class)
abstract class Host {

    @BeforeClass
    public static void startServer() throws IOException {
        CollectionServer.start();
    }

    /** Robolectric creates no service for bindService: hand it the real ImageService's binder. */
    @Before
    public void serveImageService() {
        Application app = RuntimeEnvironment.getApplication();
        ImageService service = Robolectric.buildService(ImageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ImageService.class), service.onBind(null));
    }

    /** The intent that starts the activity the manifest names for the launcher. */
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the launcher activity, as the system does. */
    static Activity launch() throws ClassNotFoundException {
        return start(launcher());
    }

    /** Starts the activity an intent names, as the system does when the app starts one. */
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        return Host.<T>control(intent).get();
    }

    /** Starts the activity an intent names, and gives its lifecycle for later steps. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> control(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The next activity that this one started. */
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Runs what the main looper holds now, such as a dialog button's click. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drives the main looper until done holds, or the time is up; answers done. */
    static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The live threads of java.util.Timer, which the screens poll with. */
    static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** The timer threads that starting the intent's activity adds; they end once it is destroyed. */
    static <T extends Activity> void destroyStopsItsTimers(Intent intent, long millis) throws ClassNotFoundException {
        Set<Thread> before = timers();
        ActivityController<T> controller = control(intent);
        Set<Thread> added = timers();
        added.removeAll(before);
        assertFalse(added.isEmpty());
        idleUntil(() -> false, millis);
        controller.pause().stop().destroy();
        assertTrue(idleUntil(() -> added.stream().noneMatch(Thread::isAlive), 3000));
    }

    /** The results screen's grid or list. */
    static AbsListView results(Activity activity) {
        return (AbsListView) ((FrameLayout) activity.findViewById(R.id.results_container)).getChildAt(0);
    }

    /** The texts of the shown views under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
