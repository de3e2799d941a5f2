/*
 * Drives ImageViewDialog through the DetailTest helpers (home, tapThumbnail, pick, tapRow, click,
 * press, message). The viewer is opened from a tweet's thumbnail and from a profile icon, its
 * ImageCanvas is zoomed and dragged, and the image is saved to MediaStore, tweeted and opened in
 * the browser. The last test covers an image that cannot be loaded. Robolectric's main looper is
 * idled by hand where the canvas animates, so the asserts see the finished scale.
 */
package jp.norrato.jigtwi.android.imgview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.profile.ProfileDialog;
import jp.norrato.jigtwi.android.tweetdetail.DetailTest;
import jp.norrato.jigtwi.android.tweetdetail.TweetDetailDialog2;
import jp.norrato.jigtwi.android.view.DialogButton;
import stubs.server.TwitterStandIn;

/**
 * The full-screen image, from a thumbnail and from a profile icon.
 */
public class ImageJobsTest extends DetailTest {

    /**
     * Waits until the top dialog is an ImageViewDialog, which makes the cast hold, and then
     * returns it.
     */
    ImageViewDialog viewer() throws Exception {
        waitFor(() -> latestDialog() instanceof ImageViewDialog);
        return (ImageViewDialog) latestDialog();
    }

    /**
     * Sends one single-pointer MotionEvent straight to the canvas, with its down time and event
     * time both set to now and no meta state.
     */
    static void touch(ImageCanvas c, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        c.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void e1ImageFromThumbnailZoomsScrollsSavesTweetsAndBrowses() throws Exception {
        home();
        tapThumbnail();
        pick(3); // view
        ImageViewDialog v = viewer();
        ImageCanvas c = v.imageCanvas;
        // Idling the looper lets the canvas fit the image first, and that scale is the base the
        // double tap is measured against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the first fit
        float fit = c.getScale();
        float x = c.getWidth() / 2f, y = c.getHeight() / 2f;
        // Two down/up pairs at the same centre point make the double tap.
        for (int i = 0; i < 2; i++) { // double tap
            touch(c, MotionEvent.ACTION_DOWN, x, y);
            touch(c, MotionEvent.ACTION_UP, x, y);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time the zoom has finished at twice the fit scale, within 1
        // percent.
        assertEquals(fit * 2, c.getScale(), fit * 0.01);
        touch(c, MotionEvent.ACTION_DOWN, x, y);
        touch(c, MotionEvent.ACTION_MOVE, x + 60, y);
        // Dragging 60 pixels to the right pushes offsetX below zero while the finger is still
        // down.
        assertTrue(c.offsetX < 0);
        touch(c, MotionEvent.ACTION_UP, x + 60, y);

        v.findViewById(R.id.dialog_image_view_save_button).performClick();
        assertEquals(activity.getString(R.string.toast_save_image), ShadowToast.getTextOfLatestToast());
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
            // The first row of MediaStore's external images is the saved file, and its bytes must
            // equal the viewer's imageBytes.
            assertTrue(saved.moveToFirst());
            try (InputStream in = activity.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0)))) {
                assertArrayEquals(v.imageBytes, in.readAllBytes());
            }
        }

        v.findViewById(R.id.dialog_image_view_tweet_button).performClick();
        settle();
        // The compose text is a space followed by the tweet's photo URL, and the viewer has
        // closed. The compose dialog is then dismissed so the thumbnail can be tapped again.
        assertTrue(composed().matches(" https://twitter.com/bob/status/\\d+/photo/1"));
        assertFalse(v.isShowing());
        latestDialog().dismiss();

        tapThumbnail();
        pick(3);
        viewer().findViewById(R.id.dialog_image_view_browser_button).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        // The browser button starts an activity whose data is the tweet's t.co link.
        assertTrue(browse.getDataString().startsWith("https://t.co/"));
    }

    @Test
    public void profileIconOpensTheViewer() throws Exception {
        home();
        click(tapRow(jp.norrato.jigtwi.android.TabType.HOME, "Shipping a fix"), R.id.dialog_detail_lineaerlayout_icon);
        pick(1); // profile
        waitFor(() -> latestDialog() instanceof ProfileDialog);
        click(latestDialog(), R.id.icon);
        ImageViewDialog v = viewer();
        // The viewer opened from the profile icon holds the profile image URL and a decoded image.
        assertTrue(v.imageUrl.endsWith("/profile_images/1002/seed.png"));
        assertNotNull(v.imageCanvas.image);
    }

    /** An image that cannot be loaded: the thumbnail reports it, the viewer offers the browser. */
    @Test
    public void unloadableImageOffersTheBrowser() throws Exception {
        // No image loads for the link in this post, so both the thumbnail and the viewer report an
        // error.
        TwitterStandIn.postAs("alice", "My photo http://twitgoo.com/abc12");
        home();
        tapRow(jp.norrato.jigtwi.android.TabType.HOME, "My photo");
        waitFor(() -> latestDialog().findViewById(R.id.dialog_app_message) != null);
        assertEquals(activity.getString(R.string.dialog_message_error_thumbnail), message());
        press(DialogButton.OK);
        // The detail dialog is looked up among all the shown dialogs, because the error dialog was
        // the latest one.
        click(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TweetDetailDialog2).findFirst().get(),
                R.id.link_thumbnail_image);
        waitFor(() -> latestDialog().findViewById(R.id.dialog_app_message) != null);
        assertEquals(activity.getString(R.string.dialog_message_error_image_view), message());
        // YES on the viewer's error opens the link in the browser.
        press(DialogButton.YES);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://t.co/"));
    }
}
