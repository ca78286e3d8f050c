package cz.privenix.dke_ahmi_model;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the app from its manifest's launcher entry, as Android does, and lets the work that it
 * posts from its own threads and its sends (ClientSendMess) finish.
 */
class AppDriver {
    static NavigationDrawerActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends NavigationDrawerActivity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(NavigationDrawerActivity.class);
        NavigationDrawerActivity started = Robolectric.buildActivity(activity, launch).setup().get();
        settle();
        return started;
    }

    /** initWifi and initSpinners post from new threads; ClientSendMess runs on AsyncTask's serial executor. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            CountDownLatch sent = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
            sent.await();
            shadowOf(getMainLooper()).idle();
        }
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }
}
