/*
 * Drives StealPointsActivity under Robolectric against a local ParseBackend and a shadow
 * accelerometer, checking what the screen shows and how shakes change a friend's score. Each test
 * adds its own player to the one backend started for the whole class. open then launches the
 * screen with that friend's extras and waits for the loading dialog to close. shake feeds readings
 * to every registered listener, and text and background read the outcome back from the views. Real
 * sleeps are used alongside looper idling because the backend answers HTTP on its own thread, so
 * waiting on looper time alone would not be enough.
 */
package com.PriviDex.theshakedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseTwitterUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;

import backend.ParseBackend;

@RunWith(RobolectricTestRunner.class)
public class StealPointsActivityTest {

    /**
     * Static and never cleared, so every player added stays for the later tests. Each test
     * therefore uses its own id and name, and port 1337 must be free.
     */
    static ParseBackend backend;
    ShadowSensorManager sensors;
    Sensor accelerometer;
    ActivityController<StealPointsActivity> controller;
    StealPointsActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new ParseBackend(1337);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void addAccelerometer() {
        // Runs before every test so the activity finds an accelerometer when it registers its
        // listener.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    void open(String id, String name, int score) {
        // The three extras carry the friend's name, score and id, and these keys must match the
        // ones the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StealPointsActivity.class)
                .putExtra("com.PriviDex.theshakedown.FRIEND_TO_PRESENT_NAME", name)
                .putExtra("com.PriviDex.theshakedown.FRIEND_TO_PRESENT_SCORE", score)
                .putExtra("com.PriviDex.theshakedown.FRIEND_TO_PRESENT", id);
        // setup takes the activity to resumed and visible. The loading dialog it shows must then
        // be the latest dialog.
        controller = Robolectric.buildActivity(StealPointsActivity.class, intent).setup();
        activity = controller.get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage());
        // Waits at most 100 rounds, each running 50 ms of looper time and sleeping 50 ms of real
        // time (about 5 s of wall clock), for the dialog to close. The sleep gives the backend's
        // thread time to answer.
        for (int i = 0; i < 100 && loading.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            sleep(50);
        }
        // Fails the test, rather than going on with stale views, if loading never finished.
        assertFalse(loading.isShowing());
    }

    void shake(float... totals) {
        for (float total : totals) {
            // Splits total into x = total/2 and y = -total/2, so the absolute values of the axes
            // add up to total. For example, shake(60) sends {30, -30, 0}.
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {total / 2, -total / 2, 0}).build());
            // Spaces the readings about 40 ms apart in real time.
            sleep(40);
        }
        // Runs the UI work the events posted before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int background() {
        // Assumes the activity paints its window with a plain color. Any other drawable makes this
        // cast throw ClassCastException.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrows as an unchecked exception so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void appStartsWithParseAndSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheShakedownApplication);
        // The placeholder consumer key shows that the application set up ParseTwitterUtils when it
        // started.
        assertEquals("YOUR_TWITTER_CONSUMER_KEY", ParseTwitterUtils.getTwitter().getConsumerKey());
    }

    @Test
    public void screenShowsFriendAndDoneClosesIt() {
        backend.addPlayer("f1", "alice", 12345, 0);
        open("f1", "alice", 12345);
        assertEquals("alice", text(R.id.friend_username));
        // The score is shown with grouping separators, so 12345 reads as 12,345 in the test's
        // default locale.
        assertEquals("12,345", text(R.id.friend_score));
        // 12345 is past 1,000, so the background must be pure green.
        assertEquals(ScoreColor.colorForScore(12345), background());

        ArrayList<View> done = new ArrayList<>();
        // Finds the Done button by its text rather than by an id, and clicking it must finish the
        // activity.
        activity.getWindow().getDecorView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shieldedFriendCannotBeRobbed() {
        // The shield ends 3,700.5 s from now. The backend reports whole seconds, 3700, which is 61
        // min 40 s, and the screen is expected to read 1:01. The extra 500 ms keeps the reported
        // figure at 3700 despite the delay before the call.
        backend.addPlayer("f2", "bob", 500, System.currentTimeMillis() + 3700500);
        open("f2", "bob", 500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shield_image).getVisibility());
        assertEquals("1:01 left in shield", text(R.id.shield_time_text));
        // Shakes aimed at a shielded friend must leave the delta empty.
        shake(60, 0, 60);
        assertEquals("", text(R.id.delta_text));
    }

    @Test
    public void shakesStealPointsAndSendThem() {
        backend.addPlayer("f3", "carol", 100, 0);
        open("f3", "carol", 100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.shield_image).getVisibility());
        // Four readings of 49 with rests between them are expected to take 2 points. The
        // background is recolored at once for the lowered score of 98.
        shake(49, 0, 49, 0, 49, 0, 49);
        assertEquals("-2", text(R.id.delta_text));
        assertEquals(ScoreColor.colorForScore(98), background());

        // Polls for up to 100 rounds of 100 ms (about 10 s) until the backend's score changes,
        // which only updateFriendScore does. It then idles so the reply reaches the views.
        for (int i = 0; i < 100 && backend.score("f3") == 100; i++) {
            sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(98, backend.score("f3"));
        assertEquals("98", text(R.id.friend_score));
        // Once the reply is shown, the pending delta is cleared.
        assertEquals("", text(R.id.delta_text));
    }

    @Test
    public void pauseStopsListeningAndResumeStartsAgain() {
        backend.addPlayer("f4", "dave", 100, 0);
        open("f4", "dave", 100);
        // The activity itself is the sensor listener, registered while resumed and removed on
        // pause.
        assertTrue(sensors.hasListener(activity));
        controller.pause();
        assertFalse(sensors.hasListener(activity));
        controller.resume();
        assertTrue(sensors.hasListener(activity));
    }

    @Test
    public void stealingRules() {
        // No player has the id nobody, so the backend answers the shield query with a 400 error,
        // and the shield is expected to stay hidden.
        open("nobody", "eve", 100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.shield_image).getVisibility());
        // Two strong readings with no rest between them are expected to take 1 point.
        shake(60, 58);
        assertEquals("-1", text(R.id.delta_text));

        // Each open starts a new activity, and activity and text now refer to the newest one. A
        // friend at 0 points is expected to lose nothing.
        open("nobody", "frank", 0);
        shake(60, 0, 60);
        assertEquals("", text(R.id.delta_text));

        // With 2 points, three strong readings separated by rests are expected to take 2.
        open("nobody", "grace", 2);
        shake(60, 0, 60, 0, 60);
        assertEquals("-2", text(R.id.delta_text));
    }
}
