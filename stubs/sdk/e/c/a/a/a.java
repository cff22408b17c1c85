package e.c.a.a;

import android.util.Log;

/**
 * Stand-in for the event-logging SDK that the app calls as e.c.a.a.a (no registry serves it
 * and no library in the build matches it). Only the members the app calls:
 * b() gives the process-wide logger and a(String) records one named event, here to the log.
 */
public final class a {

    private static final a INSTANCE = new a();

    private a() {
    }

    public static a b() {
        return INSTANCE;
    }

    public void a(String event) {
        Log.i("EventLog", event);
    }
}
