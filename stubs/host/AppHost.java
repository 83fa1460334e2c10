/*
 * Stand-in for the Android TV device that hosts the app: Robolectric runs the app here. It does the
 * host's part only: starts LaunchActivity as a launcher would, starts each activity that the app
 * asks for and destroys each that finishes, passes keys, clicks and text in, fetches what the app
 * gives its DownloadManager, tells Robolectric's MediaPlayer about data sources, and prints what
 * the screen shows. The tests drive the app through it too.
 *
 * Commands, one a line on standard input (ids are the layouts' view ids, n counts shown views
 * with that id from 0): type ID TEXT | ime ID | click ID [n] | focus ID [n] | key NAME (DPAD_UP,
 * BACK, ...) | dialog positive|negative | wait MS | quit
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.GenericRequest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import evtaro.wqyt.com.nkjgshow.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private long downloaded;
    /** The real time, in nanoseconds, up to which the main looper's clock has run. */
    private long clock = System.nanoTime();
    /** The intents that the app hands to other apps, such as the package installer. */
    public final List<Intent> outside = new ArrayList<>();

    public AppHost() {
        // Every data source plays for longer than any session. The app's only player loops, and
        // Robolectric's player doubles its queued playback events on every loop, so a short
        // track would soon keep the main looper busy for good.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session of main: the launcher starts the app, then the commands drive it. */
    @Test
    public void run() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class));
        settle(3500);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.trim().isEmpty()) {
                command(line.trim().split(" ", 3));
                settle(1500);
                print();
            }
        }
        close();
    }

    private void command(String[] words) {
        int n = words.length > 2 && !words[0].equals("type") ? Integer.parseInt(words[2]) : 0;
        switch (words[0]) {
            case "type":
                ((EditText) view(words[1], 0)).setText(words.length > 2 ? words[2] : "");
                break;
            case "ime":
                TextView field = (TextView) view(words[1], 0);
                field.onEditorAction(field.getImeOptions() & 0xff);
                break;
            case "click":
                view(words[1], n).performClick();
                break;
            case "focus":
                view(words[1], n).requestFocus();
                break;
            case "key":
                key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]));
                break;
            case "dialog":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(words[1].equals("positive")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Starts the activity of the intent on top of the current one and returns it. */
    public Activity start(Intent intent) {
        if (!stack.isEmpty()) {
            // The old screen stops before the new one is made. On a device it only pauses first,
            // and stops after the new one resumes.
            stack.peek().pause().stop();
        }
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.push(Robolectric.buildActivity(screen, intent).setup());
        // The looper's clock stood still while the screen was made, so its delays start now.
        clock = System.nanoTime();
        return current();
    }

    /** Closes every screen of the app, the way the device does when it ends the app. */
    public void close() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs the main looper for ms of real time, so that replies from the network arrive, while
     * starting the activities that the app asks for and closing the finished ones.
     */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Like settle, until the condition holds; false when it still does not after ms. */
    public boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        // The main looper's clock follows real time, so that the app's delays last as long as
        // on a device.
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        download();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            start(next);
        } else if (next != null) {
            System.out.println("  handed to another app: " + next);
            outside.add(next);
        }
        // Every screen that finished is destroyed, wherever it stands; when the top one goes,
        // the screen below it comes back.
        ActivityController<? extends Activity> top = stack.peek();
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            if (screen.get().isFinishing()) {
                it.remove();
                (screen == top ? screen.pause().stop() : screen).destroy();
            }
        }
        if (!stack.isEmpty() && stack.peek() != top) {
            stack.peek().restart().resume();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The device's download manager: fetches each enqueued download and broadcasts its end. */
    private void download() {
        // Unlike a device's download manager, this fetches each file on the main thread inside
        // step, so the looper waits for the whole file.
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (DownloadManager.Request request; (request = manager.getRequest(downloaded)) != null; ) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(request);
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                long size = Files.copy(in, Paths.get(download.getDestination().getPath()),
                        StandardCopyOption.REPLACE_EXISTING);
                download.setTotalSize(size);
                download.setBytesSoFar(size);
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloaded++));
        }
    }

    /**
     * Presses and releases a key on the current screen. An arrow key that the screen does not
     * handle moves the focus that way, as the device's view root does.
     */
    public void key(int keyCode) {
        long now = SystemClock.uptimeMillis();
        boolean handled = current().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        View focused = current().getWindow().getDecorView().findFocus();
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        // Only the four arrow keys move focus here; a device's view root also moves it on TAB.
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null && next != focused) {
                next.requestFocus(direction);
            }
        }
        current().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    /** The n-th shown view with that id on the current screen. */
    public View view(String id, int n) {
        int resId = current().getResources().getIdentifier(id, "id", current().getPackageName());
        List<View> found = new ArrayList<>();
        collect(current().getWindow().getDecorView(), resId, found);
        return found.get(n);
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * The address of the picture that an image view shows, once Glide has drawn it there, else
     * null. Glide keeps the request that loads a view in the view's tag.
     */
    public static String picture(ImageView view) {
        if (!(view.getDrawable() instanceof GlideDrawable) || !(view.getTag() instanceof GenericRequest)) {
            return null;
        }
        try {
            Field model = GenericRequest.class.getDeclaredField("model");
            model.setAccessible(true);
            return String.valueOf(model.get(view.getTag()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print() {
        Activity activity = current();
        System.out.println("== " + (activity == null ? "(app closed)" : activity.getClass().getSimpleName()));
        if (activity != null) {
            print(activity.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getMessage() : dialog.toString()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof ImageView && picture((ImageView) view) != null) {
            System.out.println(indent + name + ": picture " + picture((ImageView) view));
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(indent + name + (view.isFocused() ? " (focused)" : "") + ": "
                    + (text.length() > 0 || !(view instanceof EditText) ? text : "<" + ((EditText) view).getHint() + ">"));
        } else if (view instanceof ViewGroup) {
            if (view instanceof RecyclerView) {
                RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
                System.out.println(indent + name + ": " + (adapter == null ? 0 : adapter.getItemCount()) + " items");
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
