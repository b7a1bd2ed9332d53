/*
 * Drives the app in Robolectric like a user who never touches it. It builds the first activity and
 * keeps idling the main looper; whenever the app starts another activity, it builds that one in
 * its place. Each screen is reduced to a text snapshot. The run ends once the snapshot stays
 * unchanged for three seconds, or after one minute. The final screen, with any showing dialog
 * drawn on top, is then saved as a PNG.
 */
package library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host (mvn -q test -Dtest=AppLauncher): with the replacement server started by AppTestBase, it
 * starts SplashActivity (or the activity named by -Dactivity=, e.g. library.MainActivity), runs the main looper and
 * each activity the app starts until nothing changes any more (the app waits for the user), prints each screen's
 * visible texts and draws the last one to last-screen.png in the build dir.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher extends AppTestBase {
    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(System.getProperty("activity", SplashActivity.class.getName())).asSubclass(Activity.class)).setup();
        // A hard limit of one minute, even if the screen keeps changing.
        long end = System.currentTimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        String state = "";
        // Ends when the screen text has not changed for 3000 ms; each change moves quietSince
        // forward.
        while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent, so each start is handled once. Intents
            // without a component, such as implicit ones, are ignored.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The outgoing screen is printed before it is paused.
                System.out.println(screen(controller.get()));
                controller.pause().stop();
                // The old activity is destroyed only when it finished itself or the new intent
                // clears the task. Otherwise it stays stopped, like an activity left on the back
                // stack.
                if (controller.get().isFinishing() || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    controller.destroy();
                }
                controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                // Resetting state makes the first snapshot of the new activity count as a change.
                state = "";
            }
            String now = screen(controller.get());
            if (!now.equals(state)) {
                state = now;
                quietSince = System.currentTimeMillis();
            }
            // Gives wall-clock timers, and network replies from other threads, time to arrive.
            Thread.sleep(50);
        }
        System.out.println(state);
        View root = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // A half-transparent black fill dims the activity the way a dialog backdrop would. The
            // dialog is then drawn centered over it.
            canvas.drawColor(0x80000000);
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // <build dir>/test-classes/library/AppLauncher.class -> <build dir>/last-screen.png
        File png = new File(new File(AppLauncher.class.getResource("AppLauncher.class").toURI())
                .getParentFile().getParentFile().getParentFile(), "last-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen drawn to " + png);
    }

    /** The activity's name and the visible texts (hints in brackets) of it and of a dialog it shows. */
    private static String screen(Activity activity) {
        // Texts are joined with " | " after the activity's simple name, and a dialog's texts
        // follow a "dialog:" marker. A change in any visible text or dialog therefore changes the
        // string the main loop compares.
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return "== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The hint is used only when the text is empty, and brackets set it apart from real
            // text.
            if (textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            } else if (textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        // Recursion is depth-first, so texts appear in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
