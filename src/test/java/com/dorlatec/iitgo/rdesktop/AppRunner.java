package com.dorlatec.iitgo.rdesktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Starts the app as Android would, under Robolectric: the launcher activity, then each activity the
 * app starts, built from the Intent it sent, with each result handed back to its caller. The main
 * looper runs while the app's threads work. A PNG of the window is saved at each step into
 * target/screens/, and once a session shows the remote desktop, its framebuffer too. Steps come from the file named by -Dsteps (one a line):
 *   type ID TEXT | tap ID (or an option's key) | row ID|dialog POSITION (of a list, of a group's children, or
 *   of the list in the dialog in front) | key KEYCODE_NAME
 *   | ime TEXT (the soft keyboard commits it) | touch X Y (window pixels) | wait SCREEN_ID | sleep MS | png NAME
 *   | home (the user leaves the app) | return (and comes back) | network off|on (the device's network)
 * A dialog in front is drawn into the PNG and takes the steps' input ("android:button1" is its OK).
 * -Dcse=URL stores the service's address with its certificate mode on, as a device that used it would have.
 * -Dview=FILE starts with the user opening that file (ViewCert) instead of the launcher. A permission the
 * app asks for is granted, as the user would in the system's dialog.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out; // the app's log, with -Dlog=true
        }
        giveOpenGlEs2();
        // the device's microphone hears a tone; what the app plays is counted
        ShadowAudioRecord.setSource(tone());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        String cse = System.getProperty("cse", "");
        if (!cse.isEmpty()) {
            // -Dcse=URL: the app's stored settings name the service and have its certificate mode on
            RuntimeEnvironment.getApplication().getSharedPreferences("rdesktop.UIScreens", Context.MODE_PRIVATE).edit()
                    .putString("prefs_url", cse).putBoolean("prefs_cse", true).commit();
        }
        String view = System.getProperty("view", "");
        if (view.isEmpty()) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), rdesktop.class.getName());
            stack.add(Robolectric.buildActivity(rdesktop.class, launch).setup());
        } else {
            // -Dview=FILE: the user opens a certificate file from another app
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(view).getAbsoluteFile()));
            stack.add(Robolectric.buildActivity(ViewCert.class, open).setup());
        }
        settle(500);
        save("start");
        String file = System.getProperty("steps", "");
        List<String> steps = file.isEmpty() ? Collections.<String>emptyList() : Files.readAllLines(new File(file).toPath());
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("step: " + line);
            String[] a = line.split("\\s+", 3);
            Activity top = top();
            switch (a[0]) {
            case "type":
                ((TextView) find(top, a[1])).setText(a.length > 2 ? a[2] : "");
                break;
            case "tap":
                if (top instanceof PreferenceActivity && ((PreferenceActivity) top).findPreference(a[1]) != null) {
                    // a preference of the options, by its key
                    ListView list = ((PreferenceActivity) top).getListView();
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        if (list.getAdapter().getItem(i) == ((PreferenceActivity) top).findPreference(a[1])) {
                            list.performItemClick(null, i, i);
                        }
                    }
                } else {
                    find(top, a[1]).performClick();
                }
                break;
            case "row": {
                // "dialog": the list of the dialog in front
                View list = a[1].equals("dialog") ? firstList(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        : find(top, a[1]);
                int pos = Integer.parseInt(a[2]);
                if (list instanceof AdapterView) {
                    AdapterView<?> av = (AdapterView<?>) list;
                    View row = av.getChildAt(pos - av.getFirstVisiblePosition());
                    av.performItemClick(row, pos, av.getItemIdAtPosition(pos));
                } else {
                    ((ViewGroup) list).getChildAt(pos).performClick();
                }
                break;
            }
            case "key": {
                int code = KeyEvent.keyCodeFromString(a[1]);
                View focus = top.getWindow().getDecorView();
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "ime": // the soft keyboard commits text to the view it serves
                imeTarget(top).onCreateInputConnection(new EditorInfo()).commitText(a.length > 2 ? a[1] + " " + a[2] : a[1], 1);
                break;
            case "touch": { // a tap on the screen at window pixels x y
                View root = top.getWindow().getDecorView();
                float x = Float.parseFloat(a[1]), y = Float.parseFloat(a[2].split("\\s+")[0]);
                long t = SystemClock.uptimeMillis();
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "wait":
                waitForScreen(a[1]);
                break;
            case "sleep":
                settle(Long.parseLong(a[1]));
                break;
            case "home": // the user leaves the app with the Home key
                stack.get(stack.size() - 1).userLeaving().pause().stop();
                break;
            case "return": // and comes back to it
                stack.get(stack.size() - 1).restart().resume();
                break;
            case "network": { // the device loses its network or gets it back, and the system says so
                ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(a[1].equals("on") ? ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED) : null);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            }
            case "png":
                save(a[1]);
                continue;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
            }
            settle(300);
            save(a[0]);
        }
    }

    /**
     * Starts the activity an Intent names, in its process, over the top one, which pauses and then stops;
     * request is the Intent whose result goes back to the caller, or null. An activity that finishes in
     * onCreate is only destroyed, and the one below comes back.
     */
    private void start(Intent intent, Intent request, Activity caller) throws Exception {
        handled.add(intent);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: " + cls.getSimpleName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, ProcessShadow.handedOn(intent));
        if (caller != null) {
            shadowOf(c.get()).setCallingActivity(caller.getComponentName());
        }
        ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
        boolean wasResumed = is(previous, "mResumed");
        if (wasResumed) {
            previous.pause();
        }
        ProcessShadow.createIn(intent.getComponent(), () -> {
            c.create();
            return c.get().isFinishing() ? c : c.start().postCreate(null).resume().visible();
        });
        if (c.get().isFinishing()) {
            System.out.println("destroyed: " + cls.getSimpleName() + ", finished in onCreate");
            c.destroy();
            if (wasResumed && !previous.get().isFinishing()) {
                previous.resume();
            }
            return;
        }
        stack.add(c);
        if (!is(previous, "mStopped")) {
            previous.stop();
        }
        requests.add(request);
    }

    /** A state of the activity's lifecycle (mResumed, mStopped), as Android keeps it. */
    private static boolean is(ActivityController<? extends Activity> c, String state) {
        return ReflectionHelpers.<Boolean>getField(c.get(), state);
    }

    /** Takes the activity down to destroyed from where it is in its lifecycle, as Android does. */
    private static void destroy(ActivityController<? extends Activity> c) {
        if (is(c, "mResumed")) {
            c.pause();
        }
        if (!is(c, "mStopped")) {
            c.stop();
        }
        if (!c.get().isDestroyed()) {
            c.destroy();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private View find(Activity activity, String idName) {
        int id = idName.startsWith("android:")
                ? activity.getResources().getIdentifier(idName.substring(8), "id", "android")
                : activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id); // a dialog in front takes the input
        }
        View view = null;
        if (activity instanceof UIScreens && ((UIScreens) activity).mainAnimator.getDisplayedChild() != null) {
            view = ((UIScreens) activity).mainAnimator.getDisplayedChild().getView().findViewById(id);
        }
        if (view == null) {
            view = shown(activity.getWindow().getDecorView(), id);
        }
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " in " + activity.getClass().getSimpleName());
        }
        return view;
    }

    /** The device has OpenGL ES 2.0, which rdesktop requires. */
    static void giveOpenGlEs2() {
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles);
    }

    /** A microphone that hears a 440 Hz tone at 44.1 kHz, as fast as a real one delivers it. */
    static ShadowAudioRecord.AudioRecordSource tone() {
        final long[] sample = new long[1];
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audio[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sample[0]++) / 44100.0));
                }
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    /** The first view, depth first from v, that matches; null if none does. */
    static View first(View v, Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list in that view. */
    static ListView firstList(View v) {
        return (ListView) first(v, view -> view instanceof ListView);
    }

    /** The view with that id that is on the screen (each toolbar variant has its own). */
    static View shown(View v, int id) {
        return first(v, view -> view.getId() == id && view.isShown());
    }

    private static View imeTarget(Activity activity) {
        View focus = activity.getWindow().getDecorView().findFocus();
        if (focus != null && focus.onCheckIsTextEditor()) {
            return focus;
        }
        return findEditor(activity.getWindow().getDecorView());
    }

    static View findEditor(View v) {
        return first(v, View::onCheckIsTextEditor);
    }

    private void waitForScreen(String idName) throws Exception {
        for (int i = 0; i < 600; i++) {
            Activity top = top();
            if (top instanceof UIScreens) {
                Screen shown = ((UIScreens) top).mainAnimator.getDisplayedChild();
                int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
                if (shown != null && shown == Screen.findById(top, id)) {
                    return;
                }
            }
            settle(50);
        }
        throw new IllegalStateException("screen " + idName + " was not shown");
    }

    /** Runs the main looper for the given time, starting and finishing activities as the app asks. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Activity top = top();
            // the app's task, as ActivityManager reports it to the app
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = stack.get(0).get().getComponentName();
            task.topActivity = top.getComponentName();
            shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null) {
                next = null; // the system's permission dialog, answered below
            }
            if (next != null && !handled.contains(next.intent)) {
                start(next.intent, next.requestCode >= 0 ? next.intent : null, top);
                continue;
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null && !answered.contains(asked)) {
                // the permission dialog: the user grants it
                answered.add(asked);
                int[] granted = new int[asked.requestedPermissions.length];
                System.out.println("permission granted: " + String.join(", ", asked.requestedPermissions));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // the dialog pauses the activity, which comes back once it is answered
                ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
                c.pause();
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                c.resume();
                continue;
            }
            Intent plain = shadowOf(top).getNextStartedActivity();
            if (plain != null && !handled.contains(plain) && plain.getComponent() != null) {
                start(plain, null, null);
                continue;
            }
            for (int i = 0; i < stack.size() - 1; i++) {
                if (stack.get(i).get().isFinishing()) {
                    // an activity below the top that finished is destroyed; what it started answers no one
                    System.out.println("destroyed: " + stack.get(i).get().getClass().getSimpleName());
                    destroy(stack.remove(i));
                    requests.remove(i == 0 ? 0 : i - 1);
                    if (i > 0) {
                        requests.set(i - 1, null);
                    }
                    break;
                }
            }
            if (top.isFinishing() && stack.size() == 1 && !top.isDestroyed()) {
                System.out.println("destroyed: " + top.getClass().getSimpleName() + ", the app's last activity");
                destroy(stack.get(0));
                continue;
            }
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                Intent request = requests.remove(requests.size() - 1);
                ShadowActivity shadow = shadowOf(done.get());
                if (request != null) {
                    System.out.println("result: " + done.get().getClass().getSimpleName() + " -> " + shadow.getResultCode());
                    RetState state = shadow.getResultIntent() == null ? null
                            : (RetState) shadow.getResultIntent().getParcelableExtra("com.dorlatec.retState");
                    if (state != null && state.connectionInfo != null) {
                        System.out.println("result: connection to " + state.connectionInfo.computerName + " at "
                                + state.connectionInfo.userIpAddress + ":" + state.connectionInfo.directPort
                                + " as " + state.connectionInfo.username + ", valid " + state.connectionInfo.isValid());
                    }
                }
                if (is(done, "mResumed")) {
                    done.pause();
                }
                ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
                if (!caller.get().isFinishing()) { // the one below comes back, with the result it asked for
                    caller.restart();
                    if (request != null) {
                        shadowOf(caller.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    caller.resume();
                }
                destroy(done);
                continue;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private final List<Intent> requests = new ArrayList<>();
    private final List<Intent> handled = new ArrayList<>(); // each Intent is seen by both queries of started activities, in either order
    private final java.util.concurrent.atomic.AtomicLong played = new java.util.concurrent.atomic.AtomicLong();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

    private void save(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File out = new File(screens, String.format("%02d-%s.png", shot++, name));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("saved: " + out);
        if (played.get() > 0) {
            System.out.println("played: " + played.get() + " bytes of PCM so far");
        }
        Bitmap fb = FramebufferShadow.framebuffer();
        if (fb != null) {
            File fbOut = new File(screens, String.format("%02d-%s-framebuffer.png", shot - 1, name));
            try (FileOutputStream os = new FileOutputStream(fbOut)) {
                fb.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("saved: " + fbOut);
        }
    }
}
