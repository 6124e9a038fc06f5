/*
 * Replays a scripted session for manual inspection. The screens deque works as a stack of activity
 * controllers and mirrors the app's back stack; its head is the visible screen. Each step acts on
 * that head, then settle runs posted work and waits while a sync button stays disabled. It then
 * pops finished screens, passing their results to a screen below that started them for a result,
 * and pushes a newly started screen from the app's own package. show prints the visible views, any
 * open dialog and the latest toast, then writes numbered PNGs.
 */
package de.ixralio.checkin.ressource;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app on Robolectric as the launcher does, plays the steps given in -Dsteps (separated by
 * ";"), and after each one prints the views of the screen and writes it as a PNG to target/screens.
 * Steps: type:ID=TEXT, click:ID, menu:ID, yes, no, camera:CODE (answers the camera scan),
 * zebra:CODE (a trigger press), urovo:CODE (a scan broadcast), pin:CODE, background:SECONDS.
 * -Dmanufacturer=... sets Build.MANUFACTURER (Zebra Technologies, UBX).
 * Run: mvn -q test -Dtest=StartApp -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * push, peek and pop all work at the head, so the head is always the visible screen.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Number prefix for the PNG files, so they sort in step order.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        // Set before the launch because screens read Build.MANUFACTURER when they are created.
        String manufacturer = System.getProperty("manufacturer", "");
        if (!manufacturer.isEmpty()) {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
        // Granted up front so a click on check_in starts the scanner and a camera step has an
        // intent to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launcher);
        show("start");
        // With no steps property, split gives one empty entry, so only the start screen is shown.
        for (String step : System.getProperty("steps", "").split(";")) {
            // Blank entries, such as one left by a trailing ";", are skipped.
            if (!step.isBlank()) {
                play(step.trim());
                show(step.trim());
            }
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void open(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            // The screen below is paused, as Android does when another activity covers it.
            screens.peek().pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.push(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    private View view(String name) {
        Activity activity = top();
        // The step names a view by its resource entry name, such as check_in, and gets its numeric
        // id from that name.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private void play(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
            case "type":
                ((EditText) view(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "click":
                view(arg).performClick();
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(arg, "id", top().getPackageName()));
                break;
            case "yes":
            case "no":
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "camera":
                // Answers the scan intent that the last click started for a result.
                Intent scan = shadowOf(top()).getNextStartedActivityForResult().intent;
                shadowOf(top()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
                break;
            case "zebra":
                // Prints the value the trigger press returns.
                System.out.println("Trigger pressed: " + Scanner.pressTrigger(arg));
                break;
            case "urovo":
                // The broadcast carries the code as UTF-8 bytes plus their count under "length".
                byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
                top().sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA")
                        .putExtra("barcode", bytes).putExtra("length", bytes.length));
                break;
            case "pin":
                // Unlike PinLockTest.enter, this searches the whole visible window, filling each
                // EditText and clicking each Button in traversal order.
                for (View v : views(top().getWindow().getDecorView())) {
                    if (v instanceof EditText) {
                        ((EditText) v).setText(arg);
                    } else if (v instanceof Button) {
                        v.performClick();
                    }
                }
                break;
            case "background":
                // Pause, move the clock, resume: the same background sequence that triggers the
                // PIN relock.
                screens.peek().pause();
                ShadowSystemClock.advanceBy(Duration.ofSeconds(Long.parseLong(arg)));
                screens.peek().resume();
                break;
            default:
                // A mistyped command stops the run instead of being skipped.
                throw new IllegalArgumentException("Unknown step: " + step);
        }
        settle();
    }

    /** Lets posted work and a running sync finish, then follows the screen that opened or closed. */
    private void settle() throws Exception {
        // Up to 300 rounds of 50 ms, about 15 seconds. The loop keeps waiting only while a sync
        // view exists, is disabled, and its screen is not finishing.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View sync = view("sync");
            if (sync == null || sync.isEnabled() || top().isFinishing()) {
                break;
            }
            Thread.sleep(50);
        }
        Activity current = top();
        // Taken once before any popping. It counts as a new screen only when it belongs to the
        // app's package, so the library's CaptureActivity stays queued for a camera step.
        Intent next = shadowOf(current).getNextStartedActivity();
        boolean opens = next != null && next.getComponent() != null
                && next.getComponent().getClassName().startsWith(current.getPackageName());
        // Finished screens are torn down from the top. A screen below that started the finished
        // one for a result gets its result code and intent.
        while (!screens.isEmpty() && top().isFinishing()) {
            Activity done = screens.pop().pause().stop().destroy().get();
            if (screens.isEmpty()) {
                break;
            }
            ShadowActivity.IntentForResult asked = shadowOf(top()).peekNextStartedActivityForResult();
            if (asked != null && asked.intent.getComponent().getClassName().equals(done.getClass().getName())) {
                shadowOf(top()).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            // The screen below is resumed only when no new screen will cover it and it is not
            // closing too; if it is closing, the next loop pass pops it.
            if (!opens && !top().isFinishing()) {
                screens.peek().resume();
            }
        }
        // Opened after the popping, so a screen that hands over and finishes, as ScanActivity does
        // on first launch, is gone before its successor is pushed.
        if (opens) {
            open(next);
        }
        // Runs work posted by the resumes and results above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order, depth first. Children are queued in reverse at the front, so the first child
     * comes out next, and a hidden view drops its whole subtree.
     */
    private static Iterable<View> views(View root) {
        Deque<View> all = new ArrayDeque<>();
        Deque<View> todo = new ArrayDeque<>();
        todo.push(root);
        while (!todo.isEmpty()) {
            View v = todo.removeFirst();
            if (v.getVisibility() != View.VISIBLE) {
                continue;
            }
            all.add(v);
            if (v instanceof ViewGroup) {
                for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                    todo.addFirst(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return all;
    }

    private void show(String step) throws Exception {
        Activity activity = top();
        System.out.println("\n== " + step + " -> " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed and drawn only while it is showing, since the latest dialog can be
        // one already dismissed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView());
            png(dialog.getWindow().getDecorView(), step + "-dialog");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            // Cleared after printing so the same toast is not reported again after later steps.
            ShadowToast.reset();
        }
        png(activity.getWindow().getDecorView(), step);
    }

    private static void print(View root) {
        for (View v : views(root)) {
            // Only positive ids are looked up; views without an id print with an empty name.
            String id = v.getId() > 0 && v.getResources() != null ? idName(v) : "";
            if (v instanceof CompoundButton) {
                // A switch prints like "beep [x] Beep", with "(disabled)" added when it cannot be
                // changed.
                System.out.println("  " + id + " [" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] "
                        + ((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
            } else if (v instanceof EditText) {
                CharSequence error = ((EditText) v).getError();
                System.out.println("  " + id + " = \"" + ((EditText) v).getText() + "\"" + (error == null ? "" : "  error: " + error));
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + id + " " + ((TextView) v).getText());
            } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && !id.isEmpty()) {
                System.out.println("  " + id + " (image)");
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void png(View view, String step) throws Exception {
        // A view with zero width has not been laid out, so there is nothing to draw.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, shot 3 with step "click:check_in" is written as 03-click_check_in.png.
        File file = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screen written to " + file + ")");
    }
}
