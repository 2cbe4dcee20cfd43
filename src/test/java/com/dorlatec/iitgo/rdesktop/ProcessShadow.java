package com.dorlatec.iitgo.rdesktop;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Processes as Android runs them, in the one JVM that Robolectric gives: an activity is created in the
 * process its manifest entry names (BackgroundActivity has one of its own), each thread stands for the
 * process it was started in (threads inherit it), and a process that was killed is started anew, with a
 * new pid, for the next activity of it. An Intent handed to another process arrives as a copy, through a
 * Parcel. BinderShadow runs a Binder's calls in its own process.
 */
@Implements(Process.class)
public class ProcessShadow extends ShadowProcess {

    private static final InheritableThreadLocal<Integer> current = new InheritableThreadLocal<>();
    private static final Map<String, Integer> pids = new HashMap<>();
    private static int lastPid = 1000;

    @Implementation
    protected static int myPid() {
        Integer pid = current.get();
        return pid != null ? pid : ShadowProcess.myPid();
    }

    @Implementation
    protected static void killProcess(int pid) {
        System.out.println("process with pid " + pid + " killed");
        ShadowProcess.killProcess(pid);
    }

    /** The Intent as the activity receives it: in another process than the app's main one, a copy. */
    static Intent handedOn(Intent intent) throws Exception {
        if (isMain(processOf(intent.getComponent()))) {
            return intent;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Creates an activity in its process, starting that process if it is not running. */
    static <T> T createIn(ComponentName activity, Supplier<T> create) throws Exception {
        String name = processOf(activity);
        Integer pid = pids.get(name);
        if (pid == null && isMain(name)) {
            pid = ShadowProcess.myPid();
        } else if (pid == null || wasKilled(pid)) {
            pid = ++lastPid;
            System.out.println("process " + name + " started, pid " + pid);
        }
        pids.put(name, pid);
        if (isMain(name)) {
            setPid(pid);
            return create.get();
        }
        Integer caller = enter(pid); // the main thread stands for that process while the activity is created
        try {
            return create.get();
        } finally {
            leave(caller);
        }
    }

    /** The calling thread stands for that process until leave; returns the one it stood for. */
    static Integer enter(int pid) {
        Integer caller = current.get();
        current.set(pid);
        return caller;
    }

    static void leave(Integer caller) {
        if (caller == null) {
            current.remove();
        } else {
            current.set(caller);
        }
    }

    private static String processOf(ComponentName activity) throws Exception {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(activity, PackageManager.GET_META_DATA).processName;
    }

    private static boolean isMain(String process) {
        return process.equals(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
    }

    @Resetter
    public static void reset() {
        ShadowProcess.reset();
        pids.clear();
        current.remove();
    }
}
