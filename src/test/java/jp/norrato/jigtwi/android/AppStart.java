package jp.norrato.jigtwi.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.norrato.jigtwi.android.timeline.TweetText;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;

/**
 * The app's start as it runs here (README, "Start the app"): the stand-in runs (AppTest starts
 * it, TwitterStandIn.startOnce, with the hosts setting from the pom), the launcher activity opens
 * under Robolectric and the user taps "Sign in". The run then does what Android and the browser
 * would: each activity the app starts is created (or, for a singleTask one already open, handed
 * the intent), a page the app opens in the browser is fetched, and the browser's redirect back
 * to the app (the OAuth callback) is handed over as a VIEW intent. What each screen shows is
 * printed. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
public class AppStart extends AppTest {

    /** The activities open, bottom first, as Android's task holds them. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private int toastsShown;

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        while (intent != null) {
            String url = intent.getDataString();
            if (context().getPackageManager().resolveActivity(intent, 0) == null && url != null) {
                System.out.println("> the browser opens " + url);
                intent = browser(url);
                if (intent == null) {
                    break;
                }
                System.out.println("> the page redirects back to the app: " + intent.getDataString());
            }
            Activity shown = open(intent);
            intent = nextStartedAfterScreen(shown);
            if (intent == null && shown instanceof LoginActivity && !shown.isFinishing()) {
                System.out.println("> tap [" + ((TextView) shown.findViewById(R.id.login_button)).getText() + "]");
                shown.findViewById(R.id.login_button).performClick();
                intent = nextStartedAfterScreen(null);
            }
        }
    }

    /**
     * Fetches the page as the browser does. A redirect (the stand-in's authorize page sends the
     * browser to the app's callback URL) comes back as the VIEW intent Android hands to the app;
     * any other page gives null, its title printed.
     */
    static Intent browser(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        if (c.getResponseCode() / 100 == 3 && location != null) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        }
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        System.out.println("> the browser shows: " + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        return null;
    }

    /**
     * Starts the activity, or hands the intent to the open singleTask (or singleTop, on top) one,
     * closing those above it. Activities that called finish() leave the task first.
     */
    private Activity open(Intent intent) throws Exception {
        for (ActivityController<? extends Activity> c : new ArrayList<>(task)) {
            if (c.get().isFinishing()) {
                close(c);
            }
        }
        ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        int mode = info.activityInfo.launchMode;
        for (int i = task.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = task.get(i);
            boolean top = i == task.size() - 1;
            if (c.get().getClass() == type
                    && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP && top)) {
                while (task.size() > i + 1) {
                    close(task.get(task.size() - 1));
                }
                if (top) {
                    c.newIntent(intent);
                } else {
                    c.newIntent(intent).restart().start().resume();
                }
                return c.get();
            }
        }
        if (!task.isEmpty()) {
            task.get(task.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        task.add(c);
        return c.get();
    }

    /** Removes the activity from the task; only the top one is still running. */
    private void close(ActivityController<? extends Activity> c) {
        if (c == task.get(task.size() - 1)) {
            c.pause().stop();
        }
        task.remove(c);
        c.destroy();
    }

    /**
     * Lets the app work until its screen stops changing (or it starts another activity), prints
     * the screen, and returns the intent of the activity the app started, if any.
     */
    private Intent nextStartedAfterScreen(Activity shown) throws Exception {
        Application app = (Application) context();
        String last = "";
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 15000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end
                && System.currentTimeMillis() - stableSince < 2000) {
            settle();
            String now = shown == null ? "" : screen(shown);
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            }
        }
        if (shown != null) {
            System.out.println("=== " + shown.getClass().getSimpleName() + (shown.isFinishing() ? " (closes)" : "") + " ===");
            System.out.print(screen(shown));
            toastsShown = shadowOf(app).getShownToasts().size();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The activity's visible texts, then the dialogs and toasts on top of it. */
    private String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.isFinishing() ? "" : visibleTexts(activity));
        out.append(dialogTexts());
        List<Toast> toasts = shadowOf((Application) context()).getShownToasts();
        for (int i = toastsShown; i < toasts.size(); i++) {
            StringBuilder toast = new StringBuilder();
            print(toasts.get(i).getView(), toast);
            out.append("[toast] ").append(toast.toString().trim().replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    /** The activity's visible texts, one a line (see print). */
    static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The visible texts of the dialogs on screen, each line prefixed with the dialog's kind. */
    static String dialogTexts() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                StringBuilder texts = new StringBuilder();
                print(d.getWindow().getDecorView(), texts);
                out.append("[").append(d.getClass().getSimpleName()).append("] ")
                        .append(texts.toString().trim().replace("\n", " / ")).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * One line per visible text: buttons in [], tab buttons in () with * on the selected tab, each
     * list row on one line after "- ". Of a ViewPager only the page in view.
     */
    private static void print(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = null;
        if (v instanceof TextView && ((TextView) v).getText().toString().strip().length() > 0) {
            text = ((TextView) v).getText().toString();
            if (v instanceof android.widget.Button) {
                text = "[" + text + "]";
            }
        } else if (v instanceof ImageButton && v.getId() != View.NO_ID) {
            View cursor = ((View) v.getParent()).findViewById(R.id.tabview_cursor);
            text = "(" + v.getResources().getResourceEntryName(v.getId())
                    + (cursor != null && cursor.getVisibility() == View.VISIBLE ? "*" : "") + ")";
        } else if (v instanceof LinkClickableTextView) {
            text = tweetText((LinkClickableTextView) v);
        }
        if (text != null && !text.strip().isEmpty()) {
            out.append(text.replace('\n', ' ').strip()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (group instanceof ViewPager && child.getLeft() != group.getScrollX()) {
                    continue;
                }
                if (group instanceof AdapterView) {
                    StringBuilder row = new StringBuilder();
                    print(child, row);
                    if (row.length() > 0) {
                        out.append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
                    }
                } else {
                    print(child, out);
                }
            }
        }
    }

    /** The text the tweet view draws (it is a plain View that lays out TweetText items). */
    private static String tweetText(LinkClickableTextView v) {
        try {
            Field f = LinkClickableTextView.class.getDeclaredField("items");
            f.setAccessible(true);
            List<?> items = (List<?>) f.get(v);
            StringBuilder s = new StringBuilder();
            for (Object item : items == null ? new ArrayList<>() : items) {
                s.append(((TweetText) item).getText());
            }
            return s.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
