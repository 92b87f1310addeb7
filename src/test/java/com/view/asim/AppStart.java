package com.view.asim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part while a user works the app, with Robolectric as the host. The manifest's
 * MAIN/LAUNCHER activity is created (with the application); then each activity the app starts is
 * created from its intent and becomes the top screen, {@code finish()} shows the one below and hands
 * it the result, each service asked for with startService or bindService is created once, started or
 * bound, and destroyed when stopped or last unbound; the media store and the address book answer
 * from the SD card and the saved contacts. The user's actions come from the file that
 * {@code -Dactions=FILE} names (see the README); after the last one the screen is printed.
 * Run: mvn -B -q test-compile exec:exec [-Dactions=FILE]
 */
public class AppStart {

    /** The services that run, so that a test can stop them again. */
    public static final List<ServiceController<? extends Service>> SERVICES = new ArrayList<>();

    private static final String RESUMED = "resumed";
    private static final String PAUSED = "paused";
    private static final String STOPPED = "stopped";

    /** The activity stack, bottom first. */
    private static final List<Screen> STACK = new ArrayList<>();
    /** Activities asked for and services asked to start, in order, from any thread. */
    private static final List<Started> STARTED = Collections.synchronizedList(new ArrayList<Started>());
    private static final List<Intent> STARTS = Collections.synchronizedList(new ArrayList<Intent>());
    private static final Map<String, Running> RUNNING = new LinkedHashMap<>();
    /** The SurfaceViews' surfaces that exist. */
    private static final Set<SurfaceHolder> SURFACES = Collections.newSetFromMap(new IdentityHashMap<SurfaceHolder, Boolean>());
    private static final Set<Notification> NOTIFIED = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

    private static PrintStream out = System.out;
    private static int toastsShown;
    /** The outside activity that waits for a {@code pick}. */
    private static Started outside;
    /** What the microphone or camera records next, and what the camera sees. */
    private static volatile File recordNext;
    private static File cameraSees;
    private static int frames;
    private static DeviceProvider media;
    private static DeviceProvider contacts;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone's screen: 960 by 1410 pixels (its camera's preview: 1280 by 960). */
    static final String SCREEN = "xxhdpi";

    /** Robolectric hosts the app only inside a run of its test runner. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = SCREEN, shadows = {HostInstrumentation.class, HostMediaRecorder.class, HostCamera.class,
            HostMedia.class, HostThumbnails.class, HostMediaReader.class, HostBluetooth.Phone.class,
            HostBluetooth.Radio.class})
    public static class Host {
        @Test
        public void start() throws Exception {
            run(System.getProperty("actions"), System.out);
        }
    }

    /** Closes every screen of the app, top first: at a test's end, so that none outlives it. */
    public static void closeScreens() {
        while (!STACK.isEmpty()) {
            Screen screen = top();
            hide(screen);
            STACK.remove(screen);
            screen.controller.destroy();
        }
    }

    /** Launches the app and returns its screen: each visible view with its id and text. */
    public static String launch() throws Exception {
        start(System.out);
        return screen(false);
    }

    /**
     * Launches the app, does the actions of the file (none for no file) and prints each
     * {@code show}, then the last screen. Each line is read when the one before is done, so lines
     * added while the app runs (a FIFO, /dev/stdin, or a file written to during a {@code wait}) count.
     */
    public static void run(String file, PrintStream printer) throws Exception {
        run(file == null || file.isEmpty() ? new StringReader("") : Files.newBufferedReader(Paths.get(file)), printer);
    }

    /** The same, with the actions from a reader (a test that writes them as the app goes). */
    public static void run(Reader reader, PrintStream printer) throws Exception {
        BufferedReader actions = new BufferedReader(reader);
        start(printer);
        for (String line; (line = actions.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            if (outside != null && !words[0].equals("pick")) {
                answer(Activity.RESULT_CANCELED, null);
            }
            try {
                act(words);
            } catch (Refused e) {
                out.println("! " + line + ": " + e.getMessage());
            }
            settle();
            if (ended()) {
                out.println("(the app's process ended: its next start is a new runner)");
                return;
            }
        }
        out.print(screen(true));
    }

    /** The app ended its own process (Process.killProcess), as at log-out and exit: nothing of it runs any more. */
    private static boolean ended() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    private static void start(PrintStream printer) throws Exception {
        out = printer;
        STACK.clear();
        STARTED.clear();
        STARTS.clear();
        RUNNING.clear();
        SERVICES.clear();
        NOTIFIED.clear();
        SURFACES.clear();
        outside = null;
        recordNext = null;
        cameraSees = null;
        HostBluetooth.newKey(what -> out.println("key: " + what));
        // the phone is on Wi-Fi, and its alarm manager delivers each alarm when its time comes
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ShadowAlarmManager.setAutoSchedule(true);
        // the device has its SD card mounted, a media store and an address book
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        media = provider(MediaStore.AUTHORITY);
        contacts = provider("com.android.contacts");
        // its player plays any sound or video file: each lasts a second and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // its screen is touched: the windows are in touch mode, as a phone in the user's hand
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Application app = RuntimeEnvironment.getApplication();
        toastsShown = shadowOf(app).getShownToasts().size();
        open(launcherIntent(), -1, null);
        pass(5);
    }

    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        return main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ------------------------------------------------------------------ the user's actions

    private static void act(String[] words) throws Exception {
        String rest = words.length > 1 ? words[1] + (words.length > 2 ? " " + words[2] : "") : "";
        switch (words[0]) {
            case "click":
                view(arg(words, 1)).performClick();
                break;
            case "long":
                if (words.length > 2) {
                    longItem(view(arg(words, 1)), Integer.parseInt(words[2]));
                } else {
                    view(arg(words, 1)).performLongClick();
                }
                break;
            case "type": {
                View view = view(arg(words, 1));
                if (!(view instanceof TextView)) {
                    throw new Refused("not a text field");
                }
                // typed keys that change the text reset the field's error, as Android's keyboard input does
                view.requestFocus();
                ((TextView) view).setError(null);
                ((TextView) view).setText(words.length > 2 ? words[2] : "");
                break;
            }
            case "item":
                item(view(arg(words, 1)), Integer.parseInt(arg(words, 2)));
                break;
            case "check": {
                View view = view(arg(words, 1));
                if (!(view instanceof CompoundButton)) {
                    throw new Refused("not a check box or switch");
                }
                view.performClick();
                break;
            }
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "enter":
                key(KeyEvent.KEYCODE_ENTER);
                break;
            case "file": {
                File from = new File(rest);
                if (!from.isFile()) {
                    throw new Refused("no such file on this machine");
                }
                File to = sdcard("DCIM/" + from.getName());
                to.getParentFile().mkdirs();
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                to.setLastModified(System.currentTimeMillis());
                break;
            }
            case "pick":
                pick(sdfile(rest));
                break;
            case "hold": {
                View view = view(arg(words, 1));
                touch(view, MotionEvent.ACTION_DOWN);
                pass(Double.parseDouble(arg(words, 2)));
                touch(view, MotionEvent.ACTION_UP);
                break;
            }
            case "record":
                recordNext = sdfile(rest);
                break;
            case "camera":
                cameraSees = sdfile(rest);
                break;
            case "contact": {
                int space = rest.lastIndexOf(' ');
                if (space < 0) {
                    throw new Refused("give a name and a number");
                }
                contacts.addContact(rest.substring(0, space), rest.substring(space + 1));
                break;
            }
            case "share":
                share(sdfile(arg(words, 1)), arg(words, 2));
                break;
            case "launch":
                if (STACK.isEmpty()) {
                    open(launcherIntent(), -1, null);
                } else {
                    front();
                }
                break;
            case "key":
                key(arg(words, 1));
                break;
            case "home":
                home();
                break;
            case "push":
                push(arg(words, 1), arg(words, 2));
                break;
            case "draw":
                draw(view(arg(words, 1)), words.length > 2 ? words[2].split("\\s+") : new String[0]);
                break;
            case "wait":
                pass(Double.parseDouble(arg(words, 1)));
                break;
            case "show":
                out.print(screen(true));
                break;
            default:
                throw new Refused("no such action");
        }
    }

    /** The key stand-in near the phone: turned on (in range) or off, or its button pressed. */
    private static void key(String what) {
        switch (what) {
            case "on":
                HostBluetooth.key().on();
                break;
            case "off":
                HostBluetooth.key().off();
                break;
            case "press":
                HostBluetooth.key().press();
                break;
            default:
                throw new Refused("key on, off or press");
        }
    }

    /** The home key: the app's task goes to the back, its top activity stops and the home screen shows. */
    private static void home() {
        if (top() == null || !RESUMED.equals(top().state)) {
            throw new Refused("the app is not in front");
        }
        hide(top());
        out.println("(the app went to the background)");
    }

    /**
     * The push service delivers a message of the app's server to the alias that the app set, with
     * the extras asim_message_type (TYPE) and asim_message_body (BODY): its notification shows and
     * the user opens it, so the app's push receiver gets the message.
     */
    private static void push(String type, String body) {
        String alias = MiPushClient.alias();
        if (alias == null) {
            throw new Refused("the app set no push alias");
        }
        out.println("(push notification opened) " + type + " " + body);
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage(body, null, alias,
                Map.of("asim_message_type", type, "asim_message_body", body));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }

    /**
     * A finger drawn across the view through the dots of a pattern pad: 1 to 9, row by row, in the
     * view's centred square (down on the first, moves, up on the last).
     */
    private static void draw(View view, String[] dots) {
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        if (dots.length == 0 || size == 0) {
            throw new Refused(size == 0 ? "the view has no size" : "give the dots, 1 to 9");
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int dot = Integer.parseInt(dots[i]) - 1;
            if (dot < 0 || dot > 8) {
                throw new Refused("dots are 1 to 9");
            }
            float x = (view.getWidth() - size * 3) / 2 + size * (dot % 3) + size / 2;
            float y = (view.getHeight() - size * 3) / 2 + size * (dot / 3) + size / 2;
            touch(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == dots.length - 1) {
                touch(view, down, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private static String arg(String[] words, int index) {
        if (words.length <= index) {
            throw new Refused("missing argument");
        }
        return words[index];
    }

    private static File sdcard(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** A file on the SD card, by its path there or by its name under DCIM/. */
    private static File sdfile(String name) {
        File file = sdcard(name);
        if (!file.isFile()) {
            file = sdcard("DCIM/" + name);
        }
        if (!file.isFile()) {
            throw new Refused("no such file on the SD card");
        }
        return file;
    }

    /** The view of an app id or android:id/NAME: in the dialog or popup that shows, then the screen. */
    private static View view(String name) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = name.startsWith("android:id/")
                ? res.getIdentifier(name.substring(11), "id", "android")
                : res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) {
            throw new Refused("no such id");
        }
        View view = null;
        for (View window : windows()) {
            view = shown(window, id);
            view = view != null ? view : window.findViewById(id);
            if (view != null) {
                break;
            }
        }
        if (view == null) {
            throw new Refused("no such view on the screen");
        }
        if (!view.isShown()) {
            throw new Refused("the view is hidden");
        }
        if (!view.isEnabled()) {
            throw new Refused("the view is disabled");
        }
        return view;
    }

    /** The first view with the id that shows in the window (a ViewPager's other pages have theirs too). */
    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE || offside(view)) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void item(View view, int position) {
        while (view instanceof ViewGroup && !(view instanceof AdapterView) && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) view;
            view = group.getChildAt(0); // a dialog's list without an id, named by the view holding it: its first shown child
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                view = group.getChildAt(i).getVisibility() == View.VISIBLE ? group.getChildAt(i) : view;
            }
        }
        if (!(view instanceof AdapterView) || ((AdapterView<?>) view).getAdapter() == null) {
            throw new Refused("not a list");
        }
        AdapterView<?> list = (AdapterView<?>) view;
        if (position < 0 || position >= list.getAdapter().getCount()) {
            throw new Refused("no such row");
        }
        View row = row(list, position);
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        // a tap at the row's middle reaches a view of the row that has its own click listener first
        View own = listening(row, row.getWidth() / 2f, row.getHeight() / 2f);
        if (own != null) {
            own.performClick();
        } else {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
    }

    /** Long-presses row POSITION of the list as it shows: the view in it that takes long presses (a message's bubble), else the row. */
    private static void longItem(View view, int position) {
        View row = view instanceof AdapterView ? row((AdapterView<?>) view, position) : null;
        if (row == null) {
            throw new Refused("no such row on the screen");
        }
        View pressed = longPressed(row);
        (pressed != null ? pressed : row).performLongClick();
    }

    /** Row POSITION of the list as it shows: one below (or above) the fold the user scrolls to first. */
    private static View row(AdapterView<?> list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            pass(0.1);
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View longPressed(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.hasOnLongClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = longPressed(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The innermost view at the point (in the view's own coordinates) that has a click listener, or null. */
    private static View listening(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    View found = listening(child, x - child.getLeft(), y - child.getTop());
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return view.hasOnClickListeners() ? view : null;
    }

    /** A touch at the view's centre, handed to its window as the screen hands it: an activity's through the activity. */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        Activity activity = owner(view.getContext());
        if (activity != null && view.getRootView() == activity.getWindow().getDecorView()) {
            activity.dispatchTouchEvent(event);
        } else {
            view.getRootView().dispatchTouchEvent(event);
        }
        event.recycle();
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key pressed and released: it goes to the dialog or popup that shows, else to the screen. */
    private static void key(int code) {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            throw new Refused("no screen");
        }
        View window = windows.get(0);
        long now = SystemClock.uptimeMillis();
        Activity top = STACK.get(STACK.size() - 1).activity();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            if (window == top.getWindow().getDecorView()) {
                top.dispatchKeyEvent(event);
            } else {
                window.dispatchKeyEvent(event);
            }
        }
    }

    /** Another app shares a file: ACTION_SEND to the activity that the manifest declares for it. */
    private static void share(File file, String type) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        if (info == null) {
            throw new Refused("the app takes no " + type);
        }
        open(send.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
    }

    /** Lets the app run: the main looper and the background threads, in steps of 50 ms. */
    private static void pass(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (ended()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
            if (top() != null) {
                scroll(top().controller.get().getWindow().getDecorView());
            }
        } while (System.nanoTime() < end);
    }

    /** What a drawn frame does for the scrolls under way (View.computeScroll): a pager's new page moves in. */
    private static void scroll(View view) {
        view.computeScroll();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scroll(((ViewGroup) view).getChildAt(i));
        }
    }

    // ------------------------------------------------------------------ activities

    /** An action that can't be done: no such view, view hidden or disabled… */
    private static final class Refused extends RuntimeException {
        Refused(String why) {
            super(why);
        }
    }

    /** An activity of the stack, with the intent and request that started it. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        Activity caller;
        String state;

        Activity activity() {
            return controller.get();
        }
    }

    /** An activity or service that the app asked for. */
    private static final class Started {
        final Intent intent;
        final int requestCode;
        final Activity caller;

        Started(Intent intent, int requestCode, Activity caller) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    /** Runs the main looper and does what the app asked of Android, until nothing more is asked. */
    private static void settle() {
        for (int round = 0; round < 100 && !ended(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            while (!STARTS.isEmpty()) {
                startService(STARTS.remove(0));
                changed = true;
            }
            while (!STARTED.isEmpty()) {
                Started started = STARTED.remove(0);
                open(started.intent, started.requestCode, started.caller);
                changed = true;
            }
            changed |= finishActivities() | stopServices();
            feedCamera();
            if (!changed) {
                return;
            }
        }
    }

    private static Screen top() {
        return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1);
    }

    private static Screen screenOf(Activity activity) {
        for (Screen screen : STACK) {
            if (screen.activity() == activity) {
                return screen;
            }
        }
        return null;
    }

    /** Starts an activity as Android would: in the app, or outside it (camera, gallery, dialer…). */
    private static void open(Intent intent, int requestCode, Activity caller) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : info != null && app.getPackageName().equals(info.activityInfo.packageName)
                ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name) : null;
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            Object output = shown == null ? null : shown.getExtras() == null ? null
                    : shown.getExtras().get(MediaStore.EXTRA_OUTPUT);
            out.println("outside: " + shown + (output != null ? " output=" + output : "")
                    + (requestCode >= 0 ? " (waits for pick)" : ""));
            if (requestCode >= 0 && caller != null && screenOf(caller) != null) {
                outside = new Started(intent, requestCode, caller);
                hide(screenOf(caller));
            }
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!STACK.isEmpty()) {
                close(top(), false);
            }
        }
        ActivityInfo target;
        try {
            target = app.getPackageManager().getActivityInfo(component, 0);
        } catch (Exception e) {
            throw new Refused("no activity " + component.getClassName() + " in the manifest");
        }
        boolean singleTask = target.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || target.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || target.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        Screen existing = null;
        for (Screen screen : STACK) {
            if (screen.activity().getClass().getName().equals(component.getClassName())) {
                existing = screen;
            }
        }
        if (existing != null && (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            while (top() != existing) {
                close(top(), false);
            }
            if (singleTop) {
                renew(existing, intent);
                return;
            }
            close(existing, false);
        } else if (existing != null && existing == top() && singleTop) {
            renew(existing, intent);
            return;
        }
        Screen below = top();
        if (below != null) {
            pause(below);
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.caller = caller;
        try {
            screen.controller = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new Refused("no class " + component.getClassName());
        }
        STACK.add(screen);
        screen.controller.setup();
        screen.state = RESUMED;
        surfaces(screen, true);
        if (below != null) {
            hide(below);
        }
    }

    /** A singleTop or singleTask activity gets the new intent and comes to the front. */
    private static void renew(Screen screen, Intent intent) {
        pause(screen);
        screen.controller.newIntent(intent);
        show(screen);
    }

    private static void pause(Screen screen) {
        if (RESUMED.equals(screen.state)) {
            screen.controller.pause();
            screen.state = PAUSED;
        }
    }

    private static void hide(Screen screen) {
        pause(screen);
        if (PAUSED.equals(screen.state)) {
            screen.controller.stop();
            screen.state = STOPPED;
            surfaces(screen, false);
        }
    }

    /**
     * The surfaces of the screen's SurfaceViews: made when its window shows, gone when it stops;
     * their holders' callbacks learn of it.
     */
    private static void surfaces(Screen screen, boolean made) {
        List<SurfaceView> views = new ArrayList<>();
        surfaceViews(screen.activity().getWindow().getDecorView(), views);
        for (SurfaceView view : views) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            if (made ? SURFACES.add(holder) : SURFACES.remove(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    if (made) {
                        callback.surfaceCreated(holder);
                        callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                    } else {
                        callback.surfaceDestroyed(holder);
                    }
                }
            }
        }
    }

    private static void surfaceViews(View view, List<SurfaceView> views) {
        if (view instanceof SurfaceView) {
            views.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaceViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static void show(Screen screen) {
        if (STOPPED.equals(screen.state)) {
            screen.controller.restart();
            screen.state = PAUSED;
        }
        if (PAUSED.equals(screen.state)) {
            screen.controller.resume().postResume();
            screen.state = RESUMED;
            surfaces(screen, true);
        }
    }

    /** The launcher's icon with the app's task in the back: its top activity shows again. */
    private static void front() {
        show(top());
    }

    /** Destroys a finished activity; the one below shows and gets its result. */
    private static void close(Screen screen, boolean result) {
        boolean wasTop = screen == top();
        pause(screen);
        STACK.remove(screen);
        if (result && screen.requestCode >= 0 && screen.caller != null && screenOf(screen.caller) != null) {
            shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(screen.activity()).getResultCode(),
                    shadowOf(screen.activity()).getResultIntent());
        }
        if (wasTop && top() != null && !top().activity().isFinishing()) {
            show(top());
        }
        hide(screen);
        screen.controller.destroy();
    }

    private static boolean finishActivities() {
        boolean changed = false;
        for (Screen screen : new ArrayList<>(STACK)) {
            if (screen.activity().isFinishing() && STACK.contains(screen)) {
                close(screen, true);
                changed = true;
            } else if (shadowOf(screen.activity()).isTaskMovedToBack()) {
                // the task goes to the back: its activities stop and the home screen shows
                ReflectionHelpers.setField(shadowOf(screen.activity()), "isTaskMovedToBack", false);
                hide(top());
                out.println("(the app went to the background)");
                changed = true;
            }
        }
        return changed;
    }

    /** The outside activity that waits returns the file: as its Uri, or written where the app asked. */
    private static void pick(File file) throws IOException {
        if (outside == null) {
            throw new Refused("nothing waits for a pick");
        }
        Object output = outside.intent.getExtras() == null ? null
                : outside.intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
        Intent data = new Intent();
        if (output instanceof Uri) {
            File to = new File(((Uri) output).getPath());
            to.getParentFile().mkdirs();
            Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            data.setData((Uri) output);
        } else {
            data.setData(Uri.fromFile(file));
        }
        answer(Activity.RESULT_OK, data);
    }

    private static void answer(int resultCode, Intent data) {
        Started waiting = outside;
        outside = null;
        Screen caller = screenOf(waiting.caller);
        if (caller != null) {
            shadowOf(waiting.caller).receiveResult(waiting.intent, resultCode, data);
            if (caller == top()) {
                show(caller);
            }
        }
    }

    // ------------------------------------------------------------------ services

    /** A service that runs, with the connections bound to it. */
    private static final class Running {
        ServiceController<? extends Service> controller;
        boolean started;
        int startId;
        IBinder binder;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    private static String serviceName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    private static Running service(Intent intent) {
        String name = serviceName(intent);
        if (name == null) {
            out.println("! no service for " + intent);
            return null;
        }
        Running running = RUNNING.get(name);
        if (running == null) {
            running = new Running();
            try {
                running.controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                out.println("! no service class " + name);
                return null;
            }
            RUNNING.put(name, running);
            SERVICES.add(running.controller);
            running.controller.create();
        }
        return running;
    }

    private static void startService(Intent intent) {
        Running running = service(intent);
        if (running != null) {
            running.started = true;
            running.controller.withIntent(intent).startCommand(0, ++running.startId);
        }
    }

    /** The binder that a bindService call hands to its connection; the service is created if need be. */
    static IBinder bind(Intent intent, ServiceConnection connection) {
        Running running = service(intent);
        if (running == null) {
            return null;
        }
        if (running.binder == null) {
            running.binder = running.controller.get().onBind(intent);
        }
        running.connections.add(connection);
        return running.binder;
    }

    private static boolean stopServices() {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            for (Map.Entry<String, Running> entry : RUNNING.entrySet()) {
                if (stopped.getComponent() != null
                        && entry.getKey().equals(stopped.getComponent().getClassName())) {
                    entry.getValue().started = false;
                }
            }
            changed = true;
        }
        HostInstrumentation host = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ServiceConnection> bound = host.bound();
        for (Map.Entry<String, Running> entry : new ArrayList<>(RUNNING.entrySet())) {
            Running running = entry.getValue();
            if (shadowOf(running.controller.get()).isStoppedBySelf()) {
                ReflectionHelpers.setField(shadowOf(running.controller.get()), "selfStopped", false);
                running.started = false;
                changed = true;
            }
            boolean wasBound = !running.connections.isEmpty();
            running.connections.retainAll(bound);
            if (wasBound && running.connections.isEmpty()) {
                running.controller.get().onUnbind(running.controller.getIntent());
                running.binder = null;
                changed = true;
            }
            if (!running.started && running.connections.isEmpty()) {
                RUNNING.remove(entry.getKey());
                SERVICES.remove(running.controller);
                running.controller.destroy();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Instrumentation as Android's activity manager sees it: each activity started and each service
     * started or bound is handed to the host.
     */
    @Implements(Instrumentation.class)
    public static class HostInstrumentation extends ShadowInstrumentation {

        List<ServiceConnection> bound() {
            return new ArrayList<>(getBoundServiceConnections());
        }

        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName component = super.startService(intent);
            STARTS.add(new Intent(intent));
            return component;
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(final Intent intent) {
            List<ServiceConnection> connections = getBoundServiceConnections();
            final ServiceConnection connection = connections.get(connections.size() - 1);
            IBinder binder;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                binder = bind(intent, connection);
            } else {
                // Android creates services on the main thread
                FutureTask<IBinder> task = new FutureTask<>(() -> bind(intent, connection));
                new Handler(Looper.getMainLooper()).post(task);
                try {
                    binder = task.get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    binder = null;
                }
            }
            String name = serviceName(intent);
            return new ServiceConnectionDataWrapper(name == null ? intent.getComponent()
                    : new ComponentName(RuntimeEnvironment.getApplication().getPackageName(), name), binder);
        }

        @Override
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
                IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
            Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token, target,
                    intent, requestCode, options);
            STARTED.add(new Started(new Intent(intent), requestCode, target));
            return result;
        }

        @Override
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
                IBinder token, String target, Intent intent, int requestCode, Bundle options) {
            Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token, target,
                    intent, requestCode, options);
            STARTED.add(new Started(new Intent(intent), requestCode, who instanceof Activity ? (Activity) who : null));
            return result;
        }

        @Override
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
                IBinder token, Activity target, Intent intent, int requestCode, Bundle options, UserHandle user) {
            Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token, target,
                    intent, requestCode, options, user);
            STARTED.add(new Started(new Intent(intent), requestCode, target));
            return result;
        }
    }

    // ------------------------------------------------------------------ microphone and camera

    /** The recorder: when the app stops it, the file of the last {@code record} action is what it recorded. */
    @Implements(android.media.MediaRecorder.class)
    public static class HostMediaRecorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            File recorded = recordNext;
            recordNext = null;
            if (recorded != null && getOutputPath() != null) {
                try {
                    Files.copy(recorded.toPath(), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    out.println("! record: " + e);
                }
            }
            if (getCamera() != null && cameraSees != null && getOutputPath() != null) {
                // a second of what the camera sees: the frame in its middle, as media readers take it
                Bitmap frame = BitmapFactory.decodeFile(cameraSees.getPath());
                ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
                ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        "" + frame.getWidth());
                ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                        "" + frame.getHeight());
                ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 500000, frame);
            }
        }
    }

    /**
     * The media reader: a frame asked for at a size is scaled to fit it, keeping its shape, as Android's
     * (a video's MINI_KIND thumbnail: 512 by 384 at most).
     */
    @Implements(MediaMetadataRetriever.class)
    public static class HostMediaReader extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                MediaMetadataRetriever.BitmapParams params) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            if (frame == null) {
                return null;
            }
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                    Math.round(frame.getHeight() * scale), true);
        }
    }

    /** The camera: its preview frames carry the image of the last {@code camera} action. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        static HostCamera current;

        Camera.Size previewSize() {
            return getParameters().getPreviewSize();
        }

        /** The phone's camera also previews at 1280 by 960. */
        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            String sizes = parameters.get("preview-size-values");
            if (sizes != null && !sizes.contains("1280x960")) {
                parameters.set("preview-size-values", sizes + ",1280x960");
            }
            return parameters;
        }

        @Override
        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            super.setOneShotPreviewCallback(callback);
            current = callback == null ? null : this;
        }

        @Override
        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            super.setPreviewCallback(callback);
            current = callback == null ? null : this;
        }
    }

    /**
     * Hands the camera's waiting preview callback a frame (NV21) of what it sees: the image held in
     * the middle of the view, half its shorter side, where a scanner's window is, and by a hand: each
     * frame a little moved and scaled from the last.
     */
    private static void feedCamera() {
        HostCamera camera = HostCamera.current;
        if (cameraSees == null || camera == null || !camera.isPreviewing()) {
            return;
        }
        HostCamera.current = null;
        Camera.Size size = camera.previewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        try {
            BufferedImage image = ImageIO.read(cameraSees);
            int pose = ++frames; // the hand moves between frames: -1 to 1 pixel across and down, -2 to 2% in size
            double scale = (1 + (pose % 5 - 2) / 100.0) * 0.5
                    * Math.min((double) size.width / image.getWidth(), (double) size.height / image.getHeight());
            int width = (int) (image.getWidth() * scale), height = (int) (image.getHeight() * scale);
            // the lens blends what falls on one pixel (an area average, not one point of the image)
            BufferedImage seen = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D lens = seen.createGraphics();
            lens.setColor(java.awt.Color.WHITE);
            lens.fillRect(0, 0, size.width, size.height);
            lens.drawImage(image.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING),
                    (size.width - width) / 2 + pose % 3 - 1, (size.height - height) / 2 + pose / 3 % 3 - 1, null);
            lens.dispose();
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    int rgb = seen.getRGB(x, y);
                    int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                    frame[y * size.width + x] = (byte) luma;
                }
            }
        } catch (IOException | NullPointerException e) {
            out.println("! camera: the file is not an image");
            return;
        }
        camera.invokePreviewCallback(frame);
    }

    // ------------------------------------------------------------------ media store and address book

    /** The media store's getBitmap: the picture in the content resolver's stream of the Uri, as Android's decodes it. */
    @Implements(MediaStore.Images.Media.class)
    public static class HostMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream input = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(input);
            }
        }
    }

    /**
     * ThumbnailUtils' thumbnail as Android's makes it: the source scaled to cover the size (unscaled for a scale
     * of 0.9 to 1) and its middle cut out. Robolectric's bitmaps turn blank when scaled through a Matrix.
     */
    @Implements(ThumbnailUtils.class)
    public static class HostThumbnails {
        @Implementation
        protected static Bitmap extractThumbnail(Bitmap source, int width, int height, int options) {
            if (source == null) {
                return null;
            }
            float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
            Bitmap scaled = scale >= .9f && scale <= 1f ? source : Bitmap.createScaledBitmap(source,
                    Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), true);
            return Bitmap.createBitmap(scaled, Math.max(0, scaled.getWidth() - width) / 2,
                    Math.max(0, scaled.getHeight() - height) / 2, width, height);
        }
    }

    private static DeviceProvider provider(String authority) {
        DeviceProvider provider = Robolectric.buildContentProvider(DeviceProvider.class).create(authority).get();
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /**
     * The phone's media store (images on the SD card, as its scanner lists them) and address book
     * (the contacts that {@code contact} actions saved), in SQLite as Android keeps them.
     */
    public static class DeviceProvider extends ContentProvider {
        private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg",
                "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp");
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
                    + " title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER,"
                    + " orientation INTEGER)");
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                    + " data1 TEXT, data2 INTEGER, mimetype TEXT)");
            return true;
        }

        void addContact(String name, String number) {
            ContentValues row = new ContentValues();
            row.put("display_name", name);
            row.put("data1", number);
            row.put("data2", 2);
            row.put("mimetype", "vnd.android.cursor.item/phone_v2");
            long id = db.insert("phones", null, row);
            row.clear();
            row.put("contact_id", id);
            db.update("phones", row, "_id = ?", new String[] {String.valueOf(id)});
        }

        /** The scanner's pass: a row for each image file on the SD card, none for a file that is gone. */
        private synchronized void scan() {
            List<File> files = new ArrayList<>();
            collect(Environment.getExternalStorageDirectory(), files);
            Set<String> paths = new HashSet<>();
            for (File file : files) {
                paths.add(file.getAbsolutePath());
                String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                ContentValues row = new ContentValues();
                row.put("_data", file.getAbsolutePath());
                row.put("_display_name", file.getName());
                row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
                row.put("_size", file.length());
                row.put("mime_type", TYPES.get(ext));
                row.put("date_added", file.lastModified() / 1000);
                row.put("date_modified", file.lastModified() / 1000);
                row.put("bucket_id", String.valueOf(file.getParent().toLowerCase(Locale.ROOT).hashCode()));
                row.put("bucket_display_name", file.getParentFile().getName());
                row.put("orientation", 0);
                try {
                    BufferedImage image = ImageIO.read(file);
                    if (image != null) {
                        row.put("width", image.getWidth());
                        row.put("height", image.getHeight());
                    }
                } catch (IOException e) {
                    // a file the scanner can't read keeps no size
                }
                db.insertWithOnConflict("images", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            }
            try (Cursor rows = db.query("images", new String[] {"_data"}, null, null, null, null, null)) {
                while (rows.moveToNext()) {
                    if (!paths.contains(rows.getString(0))) {
                        db.delete("images", "_data = ?", new String[] {rows.getString(0)});
                    }
                }
            }
        }

        private static void collect(File dir, List<File> files) {
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                String name = child.getName();
                if (child.isDirectory()) {
                    collect(child, files);
                } else if (TYPES.containsKey(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                    files.add(child);
                }
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String table;
            if (MediaStore.AUTHORITY.equals(uri.getAuthority()) && uri.getPath().startsWith("/external/images/media")) {
                scan();
                table = "images";
            } else if (uri.getPath().startsWith("/data/phones")) {
                table = "phones";
            } else {
                return null;
            }
            String last = uri.getLastPathSegment();
            if (last != null && last.matches("\\d+")) {
                selection = "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ what shows

    /** The windows that show, topmost first: dialogs and popups of the top activity, then the activity. */
    private static List<View> windows() {
        List<View> windows = new ArrayList<>();
        Screen top = top();
        if (top == null || !RESUMED.equals(top.state)) {
            return windows;
        }
        Set<View> screens = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
        for (Screen screen : STACK) {
            screens.add(screen.activity().getWindow().getDecorView());
        }
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(roots)) {
            Activity owner = owner(root.getContext());
            if (!screens.contains(root) && root.getVisibility() == View.VISIBLE
                    && (owner == null || owner == top.activity())) {
                windows.add(0, root);
            }
        }
        windows.add(top.activity().getWindow().getDecorView());
        return windows;
    }

    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The top activity and its screen, the dialog or popup that shows, and with {@code news} the
     * toasts and notifications since the last time.
     */
    private static String screen(boolean news) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        StringBuilder text = new StringBuilder();
        Screen top = top();
        if (top == null) {
            text.append("(no screen of the app shows)\n");
        } else if (!RESUMED.equals(top.state)) {
            text.append("(the app is in the background)\n");
        } else {
            List<View> windows = windows();
            text.append(top.activity().getClass().getName()).append('\n');
            print(windows.get(windows.size() - 1), res, "", text);
            for (View window : windows.subList(0, windows.size() - 1)) {
                text.append("[dialog]\n");
                print(window, res, "  ", text);
            }
        }
        if (!news) {
            return text.toString();
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(Math.min(toastsShown, toasts.size()), toasts.size())) {
            String said = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (said == null && toast.getView() != null) {
                StringBuilder view = new StringBuilder();
                print(toast.getView(), res, "", view);
                said = view.toString().replace('\n', ' ').trim();
            }
            text.append("[toast] ").append(said).append('\n');
        }
        toastsShown = toasts.size();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (NOTIFIED.add(notification)) {
                text.append("[notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        return text.toString();
    }

    /** A view laid out wholly beside the window, as the pages of a ViewPager that don't show. */
    private static boolean offside(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int width = view.getRootView().getWidth();
        return view.getWidth() > 0 && width > 0 && (at[0] >= width || at[0] + view.getWidth() <= 0);
    }

    private static void print(View view, Resources res, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || offside(view)) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(res.getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.append(" (hint \"").append(((TextView) view).getHint()).append("\")");
        }
        if (view instanceof TextView && ((TextView) view).getError() != null) {
            out.append(" (error \"").append(((TextView) view).getError()).append("\")");
        }
        if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            out.append(" (page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(')');
        }
        if (!view.isEnabled()) {
            out.append(" (disabled)");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), res, indent + "  ", out);
            }
        }
    }
}
