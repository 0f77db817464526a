/*
 * A list of activities in the order they were added; finishAll, which Session calls on logout or
 * token expiry, finishes each one and empties the list.
 */
package com.lantalin.secure.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, oldest first.
 */
public class ActivityStack {

    private final List<Activity> activities = new ArrayList<>();

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    public void finishAll() {
        // finish() removes each one from the stack, so the loop runs over a copy.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Clearing drops any entry whose finish() did not remove it.
        activities.clear();
    }
}
