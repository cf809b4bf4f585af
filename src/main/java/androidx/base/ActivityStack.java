package androidx.base;

import android.app.Activity;

import java.util.Stack;

/**
 * The activities that are open, oldest first. BaseActivity pushes each one in onCreate and removes
 * it in onDestroy; LiveService.exitApp finishes them all.
 */
public class ActivityStack {
    public static final Stack<Activity> activities = new Stack<>();
}
