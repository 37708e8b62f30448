/*
 * Starts the app end to end under Robolectric and prints the main screen instead of asserting on
 * it. LogoActivity is built, and the main looper is pumped until it starts the next activity.
 * MainActivity is then built from that intent. The three tab indicators and the rows of the first
 * tab's first non-empty list are read through two recursive view walkers.
 */
package com.mellario.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellario.appmanager.activity.LogoActivity;
import com.mellario.appmanager.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start: runs the app in Robolectric as a device would, against the app-store stand-in, and
 * prints what the main screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends StoreTest {

    @Test
    public void start() throws Exception {
        final Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The splash hands over asynchronously, so the looper is polled. peek leaves the intent
        // queued, and getNextStartedActivity below then takes it.
        runUntil("the splash to hand over", () -> shadowOf(logo).peekNextStartedActivity() != null);
        Intent next = shadowOf(logo).getNextStartedActivity();
        final Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Robolectric's TabHost keeps each tab's indicator and content in its tab specs.
        ShadowTabHost tabHost = shadowOf((TabHost) main.findViewById(android.R.id.tabhost));
        StringBuilder out = new StringBuilder("Tabs:");
        // Tabs are looked up by the tags "0", "1" and "2", so a different tag scheme would return
        // no spec.
        for (int i = 0; i < 3; i++) {
            out.append(" [").append(texts(shadowOf(tabHost.getSpecByTag("" + i)).getIndicatorAsView())).append(']');
        }
        final View first = shadowOf(tabHost.getSpecByTag("0")).getContentView();
        // The rows only appear once the list's data arrives, so this polls until some list has at
        // least one item.
        runUntil("the first tab's rows", () -> firstList(first) != null);
        ListView list = firstList(first);
        out.append("\nFirst tab:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // position.
            out.append("\n  ").append(texts(list.getAdapter().getView(i, null, list)));
        }
        System.out.println(out);
    }

    /**
     * Depth-first search that returns the first ListView with an adapter and at least one item, or
     * null. An empty list is not returned, but since ListView is a ViewGroup its children are
     * still searched.
     */
    static ListView firstList(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null
                && ((ListView) v).getAdapter().getCount() > 0) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = firstList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Joins the trimmed text of visible TextViews in depth-first order with " | " and skips empty
     * parts. For example, children "Foo", a hidden "x" and " Bar " give "Foo | Bar". The
     * visibility of parent groups is not checked.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString().trim() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (t.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
