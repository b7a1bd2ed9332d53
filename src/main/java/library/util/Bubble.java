/*
 * Keeps one overlay TextView in static state and changes it only from runnables posted to a
 * main-looper handler. Every public call therefore returns at once, and its change happens later,
 * in call order for equal delays. show creates and adds the view, hide removes it, and the other
 * calls change its icon or text. iconRes outlives the view, so a later show reuses the last icon.
 * A countdown is a self-reposting runnable that each state change cancels first.
 */
package library.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.br.homodriver.provider.R;

/**
 * The floating icon shown over other apps while the provider is online. It carries a text for the
 * request countdown or the trip time, and a tap opens the app. It is shown only when the overlay
 * permission is granted. Every call runs on the main thread and never throws: without the
 * permission, or on any failure, it does nothing.
 */
public class Bubble {

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls in. It
     * also queues countdownTick, which removeCallbacks can then cancel.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the view is attached. show tests it so that at most one view is added,
     * and every text or icon change is skipped while it is null.
     */
    private static TextView bubbleView;
    private static int iconRes = R.drawable.bubble_default;
    /**
     * Seconds left; countdownTick shows this value and then decrements it.
     */
    private static int countdown;

    /**
     * Shows the current value and reposts itself every second while the value is above zero, then
     * clears the text. Example: with countdown 3 it shows 3, 2 and 1, one second apart, and clears
     * the text one second after showing 1. It stops on its own once the view is gone.
     */
    private static final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            if (bubbleView == null) {
                return;
            }
            if (countdown > 0) {
                bubbleView.setText(String.valueOf(countdown--));
                handler.postDelayed(this, 1000);
            } else {
                bubbleView.setText("");
            }
        }
    };

    /**
     * Every public method goes through here: the action runs after delayMs on the main thread, and
     * any exception it throws is printed and dropped, so failures never reach the caller.
     */
    private static void post(final Runnable action, int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delayMs);
    }

    private static boolean canDraw(Context context) {
        // Settings.canDrawOverlays exists only from API 23; on older versions the check is
        // skipped.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static void show(final Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the window and the click handler outlive
                // any single activity.
                final Context appContext = context.getApplicationContext();
                // A second show while the view exists, or a show without the permission, does
                // nothing.
                if (bubbleView != null || !canDraw(appContext)) {
                    return;
                }
                TextView view = new TextView(appContext);
                view.setBackgroundResource(iconRes);
                view.setGravity(Gravity.CENTER);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLaunchIntentForPackage can return null, and then the tap does
                        // nothing. NEW_TASK is required because the start comes from a
                        // non-activity context.
                        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                    }
                });
                // From API 26 only TYPE_APPLICATION_OVERLAY is accepted for app overlays.
                // FLAG_NOT_FOCUSABLE lets key input keep going to the windows behind.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                // Anchored to the top start corner, 200 pixels down.
                params.gravity = Gravity.TOP | Gravity.START;
                params.y = 200;
                ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
                // Set only after addView returns, so if adding fails the field stays null and a
                // later show can try again.
                bubbleView = view;
            }
        }, 0);
    }

    public static void hide(final Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                // Cancelling the tick first keeps a countdown from touching a view that is being
                // removed.
                handler.removeCallbacks(countdownTick);
                if (bubbleView != null) {
                    // The field is cleared before removeView, so even if removal throws, the state
                    // already says no bubble is shown.
                    TextView view = bubbleView;
                    bubbleView = null;
                    ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(view);
                }
            }
        }, 0);
    }

    public static void setIcon(final int drawableRes, Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                // Stored even without a view, so the next show uses it.
                iconRes = drawableRes;
                if (bubbleView != null) {
                    bubbleView.setBackgroundResource(drawableRes);
                }
            }
        }, 0);
    }

    /**
     * Shows the trip time in minutes; 0 clears it.
     */
    public static void setTime(Context context, final long minutes) {
        post(new Runnable() {
            @Override
            public void run() {
                if (bubbleView != null) {
                    // Negative minutes also clear the text.
                    bubbleView.setText(minutes > 0 ? String.valueOf(minutes) : "");
                }
            }
        }, 0);
    }

    /**
     * After delayMs, back to the default icon with no text.
     */
    public static void restore(Context context, int delayMs) {
        post(new Runnable() {
            @Override
            public void run() {
                // This runs only after the delay, so a countdown started in between is cancelled
                // as well.
                handler.removeCallbacks(countdownTick);
                iconRes = R.drawable.bubble_default;
                if (bubbleView != null) {
                    bubbleView.setBackgroundResource(iconRes);
                    bubbleView.setText("");
                }
            }
        }, delayMs);
    }

    /**
     * Counts the request's response time down, one second at a time.
     */
    public static void showCountdown(Context context, final int seconds) {
        post(new Runnable() {
            @Override
            public void run() {
                // Removing the pending tick first keeps two countdowns from interleaving. The
                // first tick runs at once, so the starting number shows without a one-second wait.
                handler.removeCallbacks(countdownTick);
                countdown = seconds;
                countdownTick.run();
            }
        }, 0);
    }

    /**
     * The request was accepted: the countdown stops and the in-service icon shows.
     */
    public static void showAccepted(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(countdownTick);
                // From here on, show also uses the in-service icon, until restore puts the default
                // back.
                iconRes = R.drawable.bubble_service;
                if (bubbleView != null) {
                    bubbleView.setBackgroundResource(iconRes);
                    bubbleView.setText("");
                }
            }
        }, 0);
    }
}
