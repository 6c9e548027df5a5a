/*
 * A test helper that registers itself on the Robolectric application for the given actions and
 * records every Intent delivered to it. await and until poll that record while idling the main
 * looper, because Robolectric delivers the broadcasts only when that looper runs.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Receives the library's broadcasts as a calling app does, and waits for them. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Copy-on-write lets the loop in await read the list while onReceive adds to it.
     */
    final List<Intent> got = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        got.add(intent);
    }

    /** the first broadcast of that action with that extra, waiting up to the seconds given */
    Intent await(String action, String extra, String value, int seconds) {
        // A one-element array, because a lambda may capture only effectively final locals; it lets
        // the lambda hand back the match.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i : got) {
                // With extra null, any intent of the action matches. Otherwise value must be
                // non-null, and the extra must equal it, for example DEVICE_ID equal to a MAC.
                if (action.equals(i.getAction()) && (extra == null || value.equals(i.getStringExtra(extra)))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, seconds);
        // Stays null when nothing matches in time.
        return found[0];
    }

    /** runs the main looper, where broadcasts are delivered, until the condition holds or the seconds pass */
    static boolean until(BooleanSupplier condition, int seconds) {
        // Widened to long before the multiplication, so a large number of seconds cannot overflow
        // int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested after each idle and before the deadline check, so it runs at
            // least once even for zero seconds and once more after the time is up.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The 50 ms pause gives other threads time to post their work to the looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }
}
