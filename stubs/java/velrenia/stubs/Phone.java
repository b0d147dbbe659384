/*
 * Drives the app under Robolectric as a scripted phone. boot starts the office server on port
 * 6380, or on a free port if that fails, and grants the manifest's permissions. It also pairs one
 * desktop, registers scanner and camera activities and starts daemon threads for Bluetooth. Each
 * step acts on the top Screen of stack or on its showing dialog, then settle runs the main looper
 * while follow mirrors started and finished activities into stack until things go quiet. The
 * bluetooth thread watches the one socket Robolectric keeps for all devices and joins each
 * connected socket to server.desktopSession, while the radio thread writes every byte meant for
 * the app. close must run last: it destroys the screens, interrupts the threads, stops the server
 * and restores the old default uncaught-exception handler.
 */
package velrenia.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import velrenia.pass.MainActivity;
import velrenia.pass.Stubbs.StubbsMainMenu;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in phone for Pass: it does only what a phone and its user do. It grants the app the permissions of its
 * manifest, has one paired desktop ("OFFICE-DESKTOP", whose Bluetooth socket is joined to the office server stub's
 * desktop session), a ZXing scanner app, a camera app, NFC and sound, and takes the user's steps one at a time
 * (../shared/DEVICE.md). After each step it lets the app and the server answer and prints the screen.
 *
 * The start:  mvn -q -B test -Dtest=Phone -Dsteps='nav navigation_setup; tab tabLayout 2' [-Dapp=stubbs]
 * In a test:  Phone phone = Phone.boot(MainActivity.class); phone.step("tap btnCheckServer"); phone.screen(); ...
 *             phone.top(), phone.server(); phone.close() at the end.
 * Rows, spinner items, tabs and dialog choices count from 0, as printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final String PKG = "velrenia.pass";
    static final String SCAN = "com.google.zxing.client.android.SCAN";
    public static final String DESKTOP_NAME = "OFFICE-DESKTOP";
    public static final String DESKTOP_ADDRESS = "00:11:22:33:44:55";

    //a step the user can't do on this screen (a wrong id, a hidden button): the app is not at fault
    public static class StepError extends RuntimeException {
        StepError(String why) { super(why); }
    }

    //one screen of the task: an activity of the app, or the scanner or camera app it started
    static class Screen {
        ActivityController<? extends Activity> ctl;
        Activity act;
        String app;
        Intent request;
        int requestCode = -1;
        Screen caller;
        boolean stopped;
    }

    OfficeServer server;
    Application app;
    final List<Screen> stack = new ArrayList<>();
    int toastsSeen;     //toasts shown before this step
    volatile boolean on = true;
    volatile Throwable crash;
    Thread.UncaughtExceptionHandler oldHandler;
    //bytes for the app's side of a Bluetooth socket, written from one long-lived thread (a piped stream breaks
    //when the thread that last wrote to it has ended)
    final LinkedBlockingQueue<Object[]> radio = new LinkedBlockingQueue<>();
    final List<BluetoothSocket> links = new CopyOnWriteArrayList<>();
    final List<Thread> threads = new CopyOnWriteArrayList<>();
    public boolean echo = true;

    //the start: boots the app, runs -Dsteps, prints every screen and saves the last one as a PNG
    @Test
    public void run() {
        Phone phone = boot("stubbs".equalsIgnoreCase(System.getProperty("app", "")) ? StubbsMainMenu.class : MainActivity.class);
        try {
            for (String s : System.getProperty("steps", "").split("[;\n]")) {
                if (s.trim().isEmpty()) continue;
                try {
                    phone.step(s.trim());
                } catch (StepError e) {
                    System.out.println("?? " + e.getMessage());
                } catch (Throwable e) {
                    //the app's part of the trace, up to the phone
                    for (Throwable c = e; c != null; c = c.getCause() == c ? null : c.getCause()) {
                        System.out.println((c == e ? "!! THE APP STOPPED: " : "   caused by: ") + c);
                        for (StackTraceElement f : c.getStackTrace()) {
                            if (f.getClassName().startsWith(Phone.class.getName())) break;
                            System.out.println("\tat " + f);
                        }
                    }
                    break;
                }
            }
        } finally {
            File png = phone.savePng();
            System.out.println(png == null ? "(no screen to save)" : "screen saved: " + png);
            phone.close();
        }
    }

    //switches the phone on with the office server stub running, and opens the app at `start` as its launcher icon does
    public static Phone boot(Class<? extends Activity> start) {
        Phone p = new Phone();
        try {
            try {
                p.server = OfficeServer.start(6380);
            } catch (Exception busy) {
                p.server = OfficeServer.start(0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        p.say("Office server: 127.0.0.1 port " + p.server.getPort() + "   (type these in Setup)");
        p.say("Paired desktop: " + DESKTOP_NAME + " " + DESKTOP_ADDRESS);
        p.app = RuntimeEnvironment.getApplication();
        p.hardware();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, start.getName());
        p.open(launch, -1);
        p.settle(3000);
        p.say("> start " + start.getSimpleName());
        p.say(p.screen());
        return p;
    }

    public OfficeServer server() { return server; }

    //the app's activity on top, or null when the scanner or camera is on top or the app has closed
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).act;
    }

    //steps separated by ';' or new lines; returns the last screen
    public String steps(String steps) {
        String shown = screen();
        for (String s : steps.split("[;\n]")) if (!s.trim().isEmpty()) shown = step(s.trim());
        return shown;
    }

    //switches the phone off: the app's screens are closed, then the office server stops
    public void close() {
        while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
        on = false;
        for (Thread t : threads) t.interrupt();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
    }

    void say(String s) {
        if (echo) System.out.println(s);
    }

    //// The phone's parts
    void hardware() {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(PKG, PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) shadowOf(app).grantPermissions(pi.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice desktop = ShadowBluetoothDevice.newInstance(DESKTOP_ADDRESS);
        shadowOf(desktop).setName(DESKTOP_NAME);
        shadowOf(desktop).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bt).setBondedDevices(Collections.singleton(desktop));
        //as on a phone, leaked resources are not reported on the screen
        dalvik.system.CloseGuard.setEnabled(false);
        dalvik.system.CloseGuard.setReporter(new dalvik.system.CloseGuard.Reporter() {
            public void report(String message, Throwable where) {
            }

            public void report(String message) {
            }
        });
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Every media source reports a 300 ms duration and no preparation delay here, whatever the
        // file holds, whereas a real player takes the length from the media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        install(pm, "com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity", SCAN);
        install(pm, "com.android.camera2", "com.android.camera.CaptureActivity", MediaStore.ACTION_IMAGE_CAPTURE);
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // An uncaught exception on any thread is only recorded here, and settle rethrows it on the
        // test thread, whereas on a device the default handler ends the app's process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        thread("radio", this::radio);
        thread("bluetooth", this::bluetooth);
    }

    static void install(ShadowPackageManager pm, String pkg, String activity, String action) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        pm.installPackage(p);
        ComponentName cn = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, f);
    }

    void thread(String name, Runnable r) {
        Thread t = new Thread(r, "phone-" + name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    void radio() {
        try {
            while (on) {
                Object[] m = radio.take();
                PipedOutputStream to = (PipedOutputStream) m[0];
                try {
                    if (m[1] == null) to.close();
                    else {
                        to.write((byte[]) m[1]);
                        to.flush();
                    }
                } catch (IOException gone) {
                    //the app has left the socket
                }
            }
        } catch (InterruptedException e) {
            //switched off
        }
    }

    //Robolectric hands the app one socket per device until it is reset: join each socket the app connects to the
    //desktop, and when the app closes it, end the link and let the next connect get a new socket
    void bluetooth() {
        try {
            Field f = ShadowBluetoothDevice.class.getDeclaredField("bluetoothSocket");
            f.setAccessible(true);
            BluetoothSocket joined = null;
            while (on) {
                BluetoothSocket s = (BluetoothSocket) f.get(null);
                if (s != null && s != joined && s.isConnected()) {
                    joined = s;
                    desktop(s);
                } else if (s != null && s == joined && !s.isConnected()) {
                    synchronized (ShadowBluetoothDevice.class) {
                        if (f.get(null) == s) f.set(null, null);
                    }
                    ShadowBluetoothSocket ss = Shadow.extract(s);
                    radio.add(new Object[]{ss.getInputStreamFeeder(), null});
                    links.remove(s);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            if (on) e.printStackTrace();
        }
    }

    void desktop(BluetoothSocket s) {
        ShadowBluetoothSocket ss = Shadow.extract(s);
        PipedInputStream sink = ss.getOutputStreamSink();
        PipedOutputStream feeder = ss.getInputStreamFeeder();
        InputStream fromApp = new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    int n = sink.available();
                    if (n > 0) return sink.read(b, off, Math.min(len, n));
                    if (!on || !s.isConnected()) return -1;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
            }
        };
        OutputStream toApp = new OutputStream() {
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                radio.add(new Object[]{feeder, java.util.Arrays.copyOfRange(b, off, off + len)});
            }
        };
        links.add(s);
        thread("desktop", () -> {
            try {
                server.desktopSession(fromApp, toApp);
            } catch (Exception e) {
                if (on) e.printStackTrace();
            }
        });
    }

    //// Letting the app run
    //runs the main looper with the clock going as on a phone, follows the screens opened and closed, until the app's
    //threads, the Bluetooth link and the server have been quiet for a moment (at most `ms`)
    void settle(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + ms;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            main.idle();
            boolean moved = follow();
            quiet = moved || !main.isIdle() || busy() ? 0 : quiet + 1;
            pause(25);
            main.idleFor(Duration.ofMillis(25));
        }
        main.idle();
        follow();
        if (crash != null) {
            Throwable t = crash;
            crash = null;
            throw new RuntimeException("crash on a worker thread", t);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    boolean busy() {
        if (!radio.isEmpty()) return true;
        for (BluetoothSocket s : links) {
            try {
                if (((ShadowBluetoothSocket) Shadow.extract(s)).getOutputStreamSink().available() > 0 || s.getInputStream().available() > 0) return true;
            } catch (IOException e) {
                //closed
            }
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            //a thread of the app or the server at work, or an app thread sleeping before it goes on
            StackTraceElement[] st = e.getValue();
            boolean sleeping = st.length > 0 && st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().startsWith("sleep");
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE && !sleeping) continue;
            boolean app = false, accepting = false;
            for (StackTraceElement f : st) {
                if (f.getClassName().startsWith("velrenia.") && !f.getClassName().startsWith(Phone.class.getName())) app = true;
                if (f.getMethodName().contains("accept") && (f.getClassName().startsWith("java.") || f.getClassName().startsWith("sun."))) accepting = true;
            }
            if (app && !accepting) return true;
        }
        return false;
    }

    //opens what the app started, and closes what finished, handing its result to the screen that started it
    boolean follow() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, r);
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult r : started) open(r.intent, r.requestCode);
        boolean moved = !started.isEmpty();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.act != null && s.act.isFinishing()) {
                finish(s, shadowOf(s.act).getResultCode(), shadowOf(s.act).getResultIntent());
                moved = true;
            }
        }
        return moved;
    }

    void open(Intent it, int requestCode) {
        Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ComponentName cn = it.getComponent();
        Screen s = new Screen();
        s.request = it;
        s.requestCode = requestCode;
        // Only the scanner and camera actions open a screen outside the app. Any other intent to
        // another package is printed and dropped, so nothing is opened for it.
        if (cn == null || !cn.getPackageName().equals(PKG)) {
            s.app = SCAN.equals(it.getAction()) ? "ZXing Barcode Scanner" : MediaStore.ACTION_IMAGE_CAPTURE.equals(it.getAction()) ? "Camera" : null;
            if (s.app == null) {
                say("(nothing on this phone opens " + it + ")");
                return;
            }
        } else {
            Class<? extends Activity> cls;
            boolean singleTop;
            try {
                cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
                singleTop = (it.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            } catch (Exception e) {
                throw new RuntimeException("the app starts an activity the phone can't open: " + cn.getClassName(), e);
            }
            int i = stack.size() - 1;
            // Only FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP and the singleTop launch mode
            // are modelled here. Other flags and launch modes, such as singleTask, push a new
            // screen on top instead of reusing an activity in an existing task.
            if ((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) while (i >= 0 && (stack.get(i).act == null || stack.get(i).act.getClass() != cls)) i--;
            if (i >= 0 && stack.get(i).act != null && stack.get(i).act.getClass() == cls) {
                while (stack.size() > i + 1) destroy(stack.remove(stack.size() - 1));
                Screen same = stack.get(i);
                if (singleTop) {
                    if (same.stopped) same.ctl.restart();
                    same.ctl.newIntent(it);
                    if (same.stopped) same.ctl.resume();
                    same.stopped = false;
                    return;
                }
                if ((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) destroy(stack.remove(i));
                caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            }
            s.ctl = Robolectric.buildActivity(cls, it);
            s.act = s.ctl.get();
        }
        if (caller != null && caller.act != null && !caller.stopped) {
            caller.ctl.pause().stop();
            caller.stopped = true;
        }
        s.caller = caller;
        stack.add(s);
        if (s.ctl != null) s.ctl.setup();
    }

    //a screen closes with a result; the one below comes back
    void finish(Screen s, int resultCode, Intent result) {
        boolean wasTop = stack.indexOf(s) == stack.size() - 1;
        stack.remove(s);
        if (s.act != null && !s.stopped) s.ctl.pause();
        Screen back = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (wasTop && back != null && back.stopped) back.ctl.restart();
        if (s.requestCode >= 0 && s.caller != null && stack.contains(s.caller)) shadowOf(s.caller.act).receiveResult(s.request, resultCode, result);
        if (wasTop && back != null && back.stopped) {
            back.ctl.resume();
            back.stopped = false;
        }
        if (s.act != null) {
            if (!s.stopped) s.ctl.stop();
            s.ctl.destroy();
        }
    }

    void destroy(Screen s) {
        if (s.act == null) return;
        if (!s.stopped) s.ctl.pause().stop();
        s.ctl.destroy();
    }

    //// The user's steps
    public String step(String line) {
        say("> " + line);
        toastsSeen = ShadowToast.shownToastCount();
        String[] w = line.trim().split("\\s+", 3), r = line.trim().split("\\s+", 2);
        String verb = w[0], a1 = w.length > 1 ? w[1] : "", a2 = w.length > 2 ? w[2] : "", rest = r.length > 1 ? r[1] : "";
        Screen t = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (t == null && !verb.equals("wait") && !verb.equals("server") && !verb.equals("launch")) throw new StepError("the app has closed");
        Dialog d = dialog();
        switch (verb) {
            case "tap": {
                View v = usable(a1);
                //a finger on a text field puts the cursor there
                if (v instanceof EditText) v.requestFocus();
                v.performClick();
                break;
            }
            case "type": {
                View v = usable(a1);
                if (!(v instanceof EditText)) throw new StepError(a1 + " is not a text field");
                v.requestFocus();
                ((EditText) v).setText(a2);
                ((EditText) v).setSelection(a2.length());
                break;
            }
            case "enter": {
                View v = usable(a1);
                v.requestFocus();
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent k = new KeyEvent(action, KeyEvent.KEYCODE_ENTER);
                    // The key goes straight to the view when focus did not land on it. Otherwise
                    // it goes through the dialog or the activity, as keys from a keyboard would.
                    if (!v.hasFocus()) v.dispatchKeyEvent(k);
                    else if (d != null) d.dispatchKeyEvent(k);
                    else t.act.dispatchKeyEvent(k);
                }
                break;
            }
            case "item":
            case "hold": {
                AdapterView<?> list = list(a1);
                int n = number(a2, list.getCount());
                View row = row(list, n);
                long id = list.getAdapter().getItemId(n);
                if (verb.equals("item")) list.performItemClick(row, n, id);
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, n, id);
                else list.showContextMenuForChild(row);
                break;
            }
            case "spin": {
                View v = usable(a1);
                if (!(v instanceof Spinner)) throw new StepError(a1 + " is not a spinner");
                ((Spinner) v).setSelection(number(a2, ((Spinner) v).getCount()));
                break;
            }
            case "tab": {
                View v = usable(a1);
                if (!(v instanceof TabLayout)) throw new StepError(a1 + " is not a tab bar");
                ((TabLayout) v).getTabAt(number(a2, ((TabLayout) v).getTabCount())).select();
                break;
            }
            case "nav": {
                int id = id(a1);
                BottomNavigationView nav = null;
                for (View v : all(content(t))) if (v instanceof BottomNavigationView && v.isShown() && ((BottomNavigationView) v).getMenu().findItem(id) != null) nav = (BottomNavigationView) v;
                if (nav == null || d != null) throw new StepError("no bottom navigation item " + a1 + " to tap");
                nav.setSelectedItemId(id);
                break;
            }
            case "ok":
            case "no": {
                if (d == null) throw new StepError("no dialog is showing");
                View b = d.findViewById(verb.equals("ok") ? android.R.id.button1 : android.R.id.button2);
                if (b == null || !b.isShown()) throw new StepError("the dialog has no " + (verb.equals("ok") ? "positive" : "negative") + " button");
                b.performClick();
                break;
            }
            case "choose": {
                if (d == null) throw new StepError("no dialog is showing");
                AdapterView<?> list = null;
                for (View v : all(d.getWindow().getDecorView())) if (list == null && v instanceof AdapterView && v.isShown()) list = (AdapterView<?>) v;
                if (list == null) throw new StepError("the dialog has no list");
                int n = number(a1, list.getCount());
                list.performItemClick(row(list, n), n, list.getAdapter().getItemId(n));
                break;
            }
            case "dialogtype": {
                if (d == null) throw new StepError("no dialog is showing");
                EditText field = null;
                for (View v : all(d.getWindow().getDecorView())) if (field == null && v instanceof EditText && v.isShown()) field = (EditText) v;
                if (field == null) throw new StepError("the dialog has no text field");
                field.requestFocus();
                field.setText(rest);
                break;
            }
            case "scan":
                if ("ZXing Barcode Scanner".equals(t.app)) {
                    // The answer always names CODE_128 as the format, whatever text is scanned,
                    // whereas the real ZXing app reports the format it read.
                    finish(t, Activity.RESULT_OK, new Intent(SCAN).putExtra("SCAN_RESULT", rest).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
                } else {
                    //the built-in scanner's broadcast, as velrenia.pass.Helpers.IntentHelperFunctions listens for it
                    //(Robolectric prints each broadcast's receivers on stderr: not part of the screen)
                    //Robolectric's activity answers getCurrentFocus() only with what it was told
                    if (t.act != null) shadowOf(t.act).setCurrentFocus(t.act.getWindow().getDecorView().findFocus());
                    java.io.PrintStream err = System.err;
                    System.setErr(new java.io.PrintStream(OutputStream.nullOutputStream()));
                    try {
                        app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", rest));
                    } finally {
                        System.setErr(err);
                    }
                }
                break;
            case "nfc": {
                if (t.act == null || d != null) throw new StepError("nothing takes the tag on this screen");
                long n;
                try {
                    n = Long.parseLong(a1);
                } catch (NumberFormatException e) {
                    throw new StepError("a tag number is needed, not '" + a1 + "'");
                }
                // The tag ID is 4 bytes below 2^32 and 7 bytes from there up, lowest byte first.
                // For example, 305419896 (0x12345678) gives 78 56 34 12. The tag lists no
                // technologies, so the app can read its ID and nothing more.
                byte[] tagId = new byte[n >= (1L << 32) ? 7 : 4];
                for (int i = 0; i < tagId.length; i++) tagId[i] = (byte) (n >>> (8 * i));
                Tag tag = Tag.createMockTag(tagId, new int[0], new Bundle[0], 0L);
                // The tag intent goes straight to the top activity's onNewIntent, whereas on a
                // device the tag dispatch system delivers it only to an activity that asked for it
                // through foreground dispatch or an intent filter.
                t.ctl.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tagId));
                break;
            }
            case "photo":
                if (!"Camera".equals(t.app)) throw new StepError("the camera is not open");
                Uri out = t.request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Intent data = null;
                if (out != null) {
                    // When the app passes EXTRA_OUTPUT, the same fixed 320x240 grey JPEG from
                    // jpeg() is written there for every photo.
                    try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
                        o.write(jpeg());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // Without EXTRA_OUTPUT, the result holds a fixed 160x120 grey thumbnail in
                    // "data" rather than a picture from a camera.
                    Bitmap thumb = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
                    thumb.eraseColor(Color.GRAY);
                    data = new Intent().putExtra("data", thumb);
                }
                finish(t, Activity.RESULT_OK, data);
                break;
            case "sign": {
                View pad = null;
                if (t.act != null && d == null) for (View v : all(content(t))) if (pad == null && v.isShown() && v.getClass().getName().equals("velrenia.pass.Helpers.CaptureSignatureView")) pad = v;
                if (pad == null) throw new StepError("no signature pad on this screen");
                // Before layout the pad may measure 0, so the stroke uses at least 200x100. The
                // six points are fractions of that size, sent 20 ms apart as one down, four moves
                // and one up.
                float w0 = Math.max(pad.getWidth(), 200), h0 = Math.max(pad.getHeight(), 100);
                float[][] stroke = {{.15f, .6f}, {.3f, .3f}, {.45f, .7f}, {.6f, .35f}, {.75f, .65f}, {.85f, .4f}};
                long t0 = SystemClock.uptimeMillis();
                for (int i = 0; i < stroke.length; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent e = MotionEvent.obtain(t0, t0 + 20 * i, action, stroke[i][0] * w0, stroke[i][1] * h0, 0);
                    pad.dispatchTouchEvent(e);
                    e.recycle();
                }
                break;
            }
            case "back":
                if (d != null) d.onBackPressed();
                else if (t.act == null) finish(t, Activity.RESULT_CANCELED, null);
                else t.act.onBackPressed();
                break;
            case "wait": {
                // Each 25 ms of real time advances the looper's clock by 25 ms, so timers in the
                // app fire at about the pace they would on a device.
                long end = System.currentTimeMillis() + (long) (number(a1) * 1000);
                ShadowLooper main = shadowOf(Looper.getMainLooper());
                while (System.currentTimeMillis() < end) {
                    pause(25);
                    main.idleFor(Duration.ofMillis(25));
                    follow();
                }
                break;
            }
            case "launch":
                //the user opens a launcher icon of the app: "launch stubbs" (Stock Check) or "launch pass"
                open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, ("stubbs".equalsIgnoreCase(a1) ? StubbsMainMenu.class : MainActivity.class).getName()), -1);
                break;
            case "server":
                // Only "on" and "off" are accepted here. Any other word is a step the user can't
                // do, not a fault in the app.
                if (!a1.equals("on") && !a1.equals("off")) throw new StepError("server on / server off");
                try {
                    server.setAnswering(a1.equals("on"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            default:
                throw new StepError("unknown step: " + verb);
        }
        settle(3000);
        String shown = screen();
        say(shown);
        return shown;
    }

    int id(String name) {
        Resources res = app.getResources();
        int id = res.getIdentifier(name, "id", PKG);
        if (id == 0) id = res.getIdentifier(name, "id", "android");
        if (id == 0) throw new StepError("no view id " + name + " in the app");
        return id;
    }

    //a view the user can reach: in the showing dialog if there is one, else on the screen
    View usable(String name) {
        Dialog d = dialog();
        // The last entry in stack is the top Screen. Its act is null while the scanner or camera
        // is open, so a named view can only be found on an app screen or in its dialog.
        Screen t = stack.get(stack.size() - 1);
        if (t.act == null) throw new StepError(t.app + " is open");
        View v = (d != null ? d.getWindow().getDecorView() : t.act.getWindow().getDecorView()).findViewById(id(name));
        if (v == null) throw new StepError(name + (d != null ? " is not in the showing dialog" : " is not on this screen"));
        if (!v.isShown()) throw new StepError(name + " is not shown");
        if (!v.isEnabled()) throw new StepError(name + " is disabled");
        return v;
    }

    AdapterView<?> list(String name) {
        View v = usable(name);
        if (!(v instanceof AdapterView)) throw new StepError(name + " is not a list");
        return (AdapterView<?>) v;
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new StepError("a number is needed, not '" + s + "'");
        }
    }

    static int number(String s, int count) {
        int n = (int) number(s);
        if (n < 0 || n >= count) throw new StepError("no row " + n + " (there are " + count + ")");
        return n;
    }

    static View row(AdapterView<?> list, int n) {
        int i = n - list.getFirstVisiblePosition();
        // The row's laid-out child is used only for a list that is not a Spinner and only while
        // the row is on screen. Otherwise getView builds a fresh row from the adapter.
        if (!(list instanceof Spinner) && i >= 0 && i < list.getChildCount()) return list.getChildAt(i);
        return list.getAdapter().getView(n, null, list);
    }

    //the view and all below it, in the order they are laid out
    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        //lists, tab bars and the bottom navigation are described as one
        if (root instanceof ViewGroup && !(root instanceof AdapterView) && !(root instanceof TabLayout) && !(root instanceof BottomNavigationView))
            for (int c = 0; c < ((ViewGroup) root).getChildCount(); c++) views.addAll(all(((ViewGroup) root).getChildAt(c)));
        return views;
    }

    static View content(Screen t) {
        return t.act.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    //the dialog showing over the top activity
    Dialog dialog() {
        Activity top = top();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing()) continue;
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() != c) c = ((ContextWrapper) c).getBaseContext();
            // A dialog whose context does not resolve to an Activity also counts as showing over
            // the top screen. The search goes from the newest shown dialog to the oldest, so the
            // newest match wins.
            if (!(c instanceof Activity) || c == top) return top == null ? null : d;
        }
        return null;
    }

    static byte[] jpeg() throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.LIGHT_GRAY);
        g.fillRect(0, 0, 320, 240);
        g.setColor(java.awt.Color.DARK_GRAY);
        g.fillRect(100, 60, 120, 120);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    //// The screen
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (stack.isEmpty()) return sb.append("== (Pass has closed: the phone shows its home screen) ==").toString();
        Screen t = stack.get(stack.size() - 1);
        if (t.act == null) {
            sb.append("== ").append(t.app).append(" (opened by ").append(t.caller.act.getClass().getSimpleName()).append(") ==\n");
            sb.append(t.app.startsWith("ZXing") ? "  waiting for a barcode: scan TEXT, or back" : "  ready to take a picture: photo, or back");
            return sb.toString();
        }
        sb.append("== ").append(t.act.getClass().getSimpleName()).append(" \"").append(t.act.getTitle()).append("\" ==");
        View root = content(t);
        for (View v : all(root)) if (v != root) describe(v, sb, "  ");
        Dialog d = dialog();
        if (d != null) {
            sb.append("\n  -- dialog --");
            for (View v : all(d.getWindow().getDecorView())) describe(v, sb, "    ");
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            sb.append("\n  toast: \"").append(flat(ShadowToast.getTextOfLatestToast())).append('"');
        }
        return sb.toString();
    }

    void describe(View v, StringBuilder sb, String indent) {
        if (!v.isShown()) return;
        String name = null;
        if (v.getId() != View.NO_ID) {
            try {
                name = app.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException generated) {
                //an id made at run time
            }
        }
        boolean inDialog = indent.length() > 2;
        boolean pad = v.getClass().getName().equals("velrenia.pass.Helpers.CaptureSignatureView");
        if (inDialog ? !(v instanceof TextView || v instanceof AdapterView) : name == null && !(v instanceof Button || v instanceof EditText || pad)) return;
        if (inDialog) name = name == null ? "-" : name.equals("button1") ? "ok" : name.equals("button2") ? "no" : name.equals("button3") ? "neutral" : name.equals("alertTitle") ? "title" : name;
        sb.append('\n').append(indent).append(name == null ? "-" : name).append(' ').append(v.getClass().getSimpleName().replace("AppCompat", ""));
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            sb.append(" \"").append(flat(tv.getText())).append('"');
            if (v instanceof EditText && tv.getText().length() == 0 && tv.getHint() != null) sb.append(" hint \"").append(flat(tv.getHint())).append('"');
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (v instanceof EditText && v.isFocused()) sb.append(" (focused)");
        }
        if (pad) sb.append(" (signature pad)");
        if (!v.isEnabled()) sb.append(" (disabled)");
        if (v instanceof ImageView) sb.append(((ImageView) v).getDrawable() != null ? " (picture)" : " (empty)");
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            sb.append(s.getSelectedItemPosition() >= 0 ? " = [" + s.getSelectedItemPosition() + "] " + texts(row(s, s.getSelectedItemPosition())) : " (empty)").append(" of ").append(s.getCount());
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            sb.append(' ').append(list.getCount()).append(" rows");
            for (int i = 0; i < Math.min(10, list.getCount()); i++) {
                sb.append('\n').append(indent).append("  [").append(i).append("] ").append(texts(row(list, i)));
                if (list instanceof AbsListView && ((AbsListView) list).isItemChecked(i)) sb.append(" (chosen)");
            }
            if (list.getCount() > 10) sb.append('\n').append(indent).append("  ...");
        }
        if (v instanceof TabLayout) {
            TabLayout tabs = (TabLayout) v;
            for (int i = 0; i < tabs.getTabCount(); i++) sb.append(" [").append(i).append("] ").append(tabs.getTabAt(i).getText()).append(tabs.getSelectedTabPosition() == i ? "*" : "");
        }
        if (v instanceof BottomNavigationView) {
            Menu m = ((BottomNavigationView) v).getMenu();
            for (int i = 0; i < m.size(); i++) sb.append(" [").append(app.getResources().getResourceEntryName(m.getItem(i).getItemId())).append(" \"").append(m.getItem(i).getTitle()).append("\"]");
        }
    }

    //the texts a row shows, joined
    static String texts(View row) {
        List<String> out = new ArrayList<>();
        for (View v : all(row)) {
            if (v.getVisibility() != View.VISIBLE || !(v instanceof TextView)) continue;
            String s = flat(((TextView) v).getText());
            if (v instanceof Checkable) s += ((Checkable) v).isChecked() ? " [x]" : " [ ]";
            if (!s.isEmpty()) out.add(s);
        }
        return String.join(" | ", out);
    }

    static String flat(CharSequence s) {
        String t = s == null ? "" : s.toString().replace("\n", "\\n");
        return t.length() > 200 ? t.substring(0, 200) + "..." : t;
    }

    //saves the top screen (with its dialog) as phone-screen.png in the build folder (target/)
    public File savePng() {
        File dir = new File("target");
        java.net.URL here = Phone.class.getResource("Phone.class");
        // When Phone.class is loaded from a folder, the PNG goes four folders above that class
        // file. Otherwise it goes to target in the working directory.
        if (here != null && here.getProtocol().equals("file")) dir = new File(here.getPath()).getParentFile().getParentFile().getParentFile().getParentFile();
        File png = new File(dir, "phone-screen.png");
        Activity top = top();
        if (top == null) return null;
        View decor = top.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        decor.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.drawColor(0x80000000);
            // A dialog is centred on the screen over a half-transparent black, because it is drawn
            // separately from the activity's window.
            c.translate((bm.getWidth() - dv.getWidth()) / 2f, (bm.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return png;
    }
}
