/*
 * Exercises StoreActivity under Robolectric against an in-memory game server that is started once
 * for the class on a free loopback port, with its address passed through the websiteUrl system
 * property. Each test stores a player's credentials in the "User" preferences, builds the activity
 * and polls until the profile response has reached the points label, driving the main looper as it
 * waits. It then taps bird views and buttons and checks toasts, the purchase dialog, the selection
 * borders and the saved default. The server's state lives for the whole class, so each test that
 * buys uses a player of its own.
 */
package com.example.flyingbirdgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.example.flyingbirdgame.R;

import gameserver.GameServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The prices are for birdOne, birdTwo and
        // birdThree in that order. The tests rely on these numbers: buyer has 120 points and
        // spends 50 to leave 70, and poor has 30, which is below the cheapest price.
        server = new GameServer(0, new int[]{50, 100, 200},
                "viewer@example.com:pw:500", "buyer@example.com:pw:120", "owner@example.com:pw:300", "poor@example.com:pw:30");
        // Set before any activity is built, so the requests the store sends reach this server.
        System.setProperty("websiteUrl", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static StoreActivity openStore(String email) {
        // commit() writes synchronously, so the credentials are already stored when the activity
        // starts. Every seeded player's password is "pw".
        RuntimeEnvironment.getApplication().getSharedPreferences("User", Context.MODE_PRIVATE).edit()
                .putString("userEmail", email).putString("userPassword", "pw").commit();
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // The profile is fetched off the main thread, so the label takes the your_points prefix
        // only once the response has been handled.
        await(() -> text(activity, R.id.pointsTxt).startsWith(activity.getString(R.string.your_points)));
        return activity;
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // returns without sleeping. A condition that stays false fails after about 10 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs the tasks queued on the paused main looper, such as network responses posted
            // back to the UI. Without this the polled condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(StoreActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(StoreActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Counts the live Volley network threads in the whole JVM. Queues left by earlier tests are
     * still counted, which is why the test compares against a count taken just before opening the
     * store.
     */
    private static long volleyWorkers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /**
     * For example, points(activity, 70) gives the your_points string followed by " 70", which is
     * the form the label takes after a refresh.
     */
    private static String points(StoreActivity activity, int points) {
        return activity.getString(R.string.your_points) + " " + points;
    }

    @Test
    public void openingTheStoreShowsTitleAndThePlayersPoints() {
        StoreActivity activity = openStore("viewer@example.com");

        assertEquals(activity.getString(R.string.toolbar_store), text(activity, R.id.toolbar_title));
        // Checks that the activity set the fullscreen bit on its window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(points(activity, 500), text(activity, R.id.pointsTxt));
    }

    @Test
    public void pickingABirdShowsItsPriceAndBordersItAlone() {
        StoreActivity activity = openStore("viewer@example.com");

        tap(activity, R.id.birdZero);
        // birdZero is not one of the server's three priced birds and shows as free.
        assertEquals("Free", text(activity, R.id.pointsForBuyText));
        tap(activity, R.id.birdTwo);
        assertEquals("100 " + activity.getString(R.string.points), text(activity, R.id.pointsForBuyText));
        // birdTwo shows the second server price, 100. Only it carries the border, and the
        // background of the earlier pick is cleared to null.
        assertEquals(R.drawable.image_border,
                shadowOf(activity.findViewById(R.id.birdTwo).getBackground()).getCreatedFromResId());
        assertNull(activity.findViewById(R.id.birdZero).getBackground());
    }

    @Test
    public void buyingABirdShowsTheDialogAndTakesItsPrice() {
        long workersBefore = volleyWorkers();
        StoreActivity activity = openStore("buyer@example.com");

        tap(activity, R.id.birdOne);
        tap(activity, R.id.buyBtn);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView bird = dialog.findViewById(R.id.birdImage);
        // The dialog shows birdOne's artwork, new_bird_1.
        assertEquals(R.drawable.new_bird_1, shadowOf(bird.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.bt_ok).performClick();
        assertFalse(dialog.isShowing());

        // buyer's 120 points minus birdOne's 50 give 70. This value appears only after the profile
        // is fetched again.
        await(() -> text(activity, R.id.pointsTxt).equals(points(activity, 70)));
        tap(activity, R.id.buyBtn);
        // The toast is read with no wait, so this refusal comes from the ownership the refresh
        // reported and not from a new server reply.
        assertEquals("You already have this character!", ShadowToast.getTextOfLatestToast());
        // the opening, the purchase and the refresh after it share one request queue
        assertEquals(workersBefore + 4, volleyWorkers());
    }

    @Test
    public void buyingIsRefusedWithNothingPickedTheFreeBirdOrTooFewPoints() {
        StoreActivity activity = openStore("poor@example.com");

        tap(activity, R.id.buyBtn);
        assertEquals("Nothing Selected!", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.birdZero);
        tap(activity, R.id.buyBtn);
        assertEquals("This item is free!", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.birdOne);
        tap(activity, R.id.buyBtn);
        // birdOne costs 50 and poor has only 30.
        assertEquals("You don't have enough points!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAnOwnedOrTheFreeBirdBecomesTheDefault() {
        // Calls the server directly, so owner already owns birdTwo, and has 200 points left,
        // before the store loads the profile.
        server.buy(Map.of("email", "owner@example.com", "bird", "birdTwo"));
        StoreActivity activity = openStore("owner@example.com");
        SharedPreferences prefs = activity.getSharedPreferences("User", Context.MODE_PRIVATE);

        tap(activity, R.id.defaultCharBtn);
        assertEquals("Nothing Selected!", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.birdTwo);
        tap(activity, R.id.defaultCharBtn);
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());
        // The saved default is the bird's name string.
        assertEquals("birdTwo", prefs.getString("defaultCharacter", ""));
        tap(activity, R.id.birdThree);
        tap(activity, R.id.defaultCharBtn);
        // birdThree was never bought for owner.
        assertEquals("You didn't purchased this character!", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.birdZero);
        tap(activity, R.id.defaultCharBtn);
        // birdZero is accepted although it was never bought.
        assertEquals("birdZero", prefs.getString("defaultCharacter", ""));
    }
}
