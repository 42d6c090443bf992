/*
 * Stand-in for the phone that hosts the app: the part of Android's activity manager that Robolectric leaves to its
 * caller. It creates each activity the app starts (of this package), hands a finished activity's result to the one
 * that asked for it (when that one comes back to the top), brings a running singleTask activity back to the top,
 * answers requests to other apps (system dialogs, dialer, share) as if the user backed out, answers a permission
 * request as a user who refuses (what is granted already stays granted), hands a start of a service it runs to that
 * service, and lets the app's main looper and background threads run. Used by the start command (AppHost) and by the
 * tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        Activity asker;
        /** Results for it that came while it was below the top, handed over when it comes back. */
        final List<Runnable> results = new ArrayList<>();
    }

    /** An activity's own instrumentation: notes which activity starts each intent, then starts it as before. */
    private class Asking extends Instrumentation {
        private final Instrumentation phone;

        Asking(Instrumentation phone) {
            this.phone = phone;
        }

        @Override
        public ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target, Intent intent,
                int requestCode, Bundle options) {
            askers.put(intent, (Activity) who);
            return phone.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }

        @Override
        public ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, String target, Intent intent,
                int requestCode, Bundle options) {
            askers.put(intent, (Activity) who);
            return phone.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }

        @Override
        public void execStartActivities(Context who, IBinder thread, IBinder token, Activity target, Intent[] intents,
                Bundle options) {
            for (Intent intent : intents) {
                askers.put(intent, (Activity) who);
            }
            phone.execStartActivities(who, thread, token, target, intents, options);
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<Intent, Activity> askers = new IdentityHashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    /** The services that the app started, in order. */
    public final List<Intent> startedServices = new ArrayList<>();
    private long clock = System.nanoTime();
    /** Intents that left the app (for other apps or the system), in order. */
    public final List<Intent> external = new ArrayList<>();
    /** What crashed the app: a phone's runtime handler, last in the chain of uncaught-exception handlers. */
    public final List<Throwable> crashes = new ArrayList<>();

    public Phone() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            synchronized (crashes) {
                crashes.add(e);
            }
            System.err.println("The app crashed in thread " + thread.getName() + ":");
            e.printStackTrace();
        });
    }

    /** A service of the app that this phone runs: a start of it reaches its onStartCommand. */
    public void runs(Service service) {
        services.put(service.getClass().getName(), service);
    }

    /** Taps the launcher icon: the app's launcher activity in a new task. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent names, as the system would for an outside caller. */
    public Activity launch(Intent intent) {
        start(intent, -1);
        step();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app until the condition holds, or fails after the timeout. */
    public Phone until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + timeoutMs + " ms; on screen: " + top());
            }
            if (!step()) {
                pause(20);
            }
        }
        return this;
    }

    /** Runs the app until nothing has happened for quietMs. */
    public Phone settle(long quietMs) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                pause(20);
            }
        }
        return this;
    }

    /** The user presses Back on the top activity. */
    public Phone back() {
        Activity top = top();
        if (top != null) {
            top.onBackPressed();
        }
        step();
        return this;
    }

    /** The process ends: every activity goes, from the top. */
    public void kill() {
        while (!stack.isEmpty()) {
            Entry entry = stack.remove(stack.size() - 1);
            if (!entry.controller.get().isDestroyed()) {
                entry.controller.pause().stop().destroy();
            }
        }
    }

    /** One round: the main looper's due work, then the activities started and finished meanwhile. */
    public boolean step() {
        // The phone's clock runs as this machine's does, so what the app posts with a delay comes due.
        long now = System.nanoTime();
        Duration passed = Duration.ofNanos(now - clock);
        clock = now;
        Duration due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        boolean happened = !shadowOf(Looper.getMainLooper()).isIdle()
                || (!due.isZero() && due.toMillis() <= SystemClock.uptimeMillis() + passed.toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(passed);
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(service);
            Service running = services.get(service.getComponent().getClassName());
            if (running != null) {
                running.onStartCommand(service, 0, startedServices.size());
            }
            happened = true;
        }
        // Robolectric keeps one list of what every activity started, and hands it back last first; they start in the
        // order the app started them.
        Activity top = top();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while (top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult request : started) {
            start(request.intent, request.requestCode);
            happened = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (activity.isFinishing()) {
                finish(i);
                happened = true;
            }
        }
        return happened;
    }

    private void start(Intent intent, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        Activity asker = askers.remove(intent);
        String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (target == null && intent.resolveActivity(app.getPackageManager()) != null
                && app.getPackageName().equals(intent.resolveActivity(app.getPackageManager()).getPackageName())) {
            target = intent.resolveActivity(app.getPackageManager()).getClassName();
        }
        Class<? extends Activity> cls = null;
        if (target != null && target.startsWith("com.garratec")) {
            try {
                cls = Class.forName(target).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (cls == null) {
            external.add(intent);
            if (requestCode < 0 || asker == null) {
                return;
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] answers = new int[asked.length];
                for (int i = 0; i < asked.length; i++) {
                    answers[i] = app.checkSelfPermission(asked[i]);
                }
                Intent answer = new Intent(intent.getAction())
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers);
                shadowOf(asker).receiveResult(intent, Activity.RESULT_OK, answer);
            } else {
                shadowOf(asker).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        if (singleTaskBroughtBack(cls, intent)) {
            return;
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.asker = asker;
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        entry.controller = Robolectric.buildActivity(cls, intent);
        Activity activity = entry.controller.get();
        ReflectionHelpers.setField(activity, "mInstrumentation",
                new Asking(ReflectionHelpers.<Instrumentation>getField(activity, "mInstrumentation")));
        stack.add(entry);
        entry.controller.setup();
    }

    /** A singleTask activity (the manifest's launchMode) already running: those above it go, and it gets the intent. */
    private boolean singleTaskBroughtBack(Class<? extends Activity> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            if (app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        for (int i = 0; i < stack.size(); i++) {
            Entry entry = stack.get(i);
            if (entry.controller.get().getClass() == cls && !entry.controller.get().isFinishing()) {
                boolean onTop = i == stack.size() - 1;
                while (stack.size() > i + 1) {
                    Entry above = stack.remove(stack.size() - 1);
                    if (!above.controller.get().isDestroyed()) {
                        above.controller.pause().stop().destroy();
                    }
                }
                if (onTop) {
                    entry.controller.pause().newIntent(intent).resume();
                } else {
                    entry.controller.newIntent(intent);
                    handResults(entry);
                    entry.controller.restart().resume();
                }
                return true;
            }
        }
        return false;
    }

    private void finish(int index) {
        Entry entry = stack.remove(index);
        Activity done = entry.controller.get();
        ShadowActivity shadow = shadowOf(done);
        for (Entry asker : stack) {
            if (entry.requestCode >= 0 && asker.controller.get() == entry.asker) {
                int resultCode = shadow.getResultCode();
                Intent data = shadow.getResultIntent();
                asker.results.add(() -> shadowOf(entry.asker).receiveResult(entry.intent, resultCode, data));
            }
        }
        if (index == stack.size() && index > 0) {
            Entry below = stack.get(index - 1);
            handResults(below);
            if (!below.controller.get().isFinishing()) {
                below.controller.restart().resume();
            }
        }
        entry.controller.pause().stop().destroy();
    }

    private static void handResults(Entry entry) {
        for (Runnable result : entry.results) {
            result.run();
        }
        entry.results.clear();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
