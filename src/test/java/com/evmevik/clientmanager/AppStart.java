package com.evmevik.clientmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric, not a test: the API server stand-in runs in-process (or the
 * server of -Dclientmanager.api.url), the manifest's launcher intent starts the app, and the screen
 * it lands on is printed. Run: mvn -q test -Dtest=AppStart
 */
public class AppStart extends ServerBackedTest {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        StringBuilder path = new StringBuilder(screen.getClass().getSimpleName());
        Intent next;
        while (screen.isFinishing() && (next = shadowOf(screen).getNextStartedActivity()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
            path.append(" -> ").append(screen.getClass().getSimpleName());
        }
        await(() -> true);
        System.out.println("\n" + app.getApplicationInfo().loadLabel(app.getPackageManager()) + ": " + path);
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
