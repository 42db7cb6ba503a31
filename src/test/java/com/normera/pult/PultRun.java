/*
 * Runs PultActivity for pult.seconds (60 by default) against the host in pult.server, idling the
 * main looper every 50 ms so that its posted updates land. Every 20th tick it prints the name, the
 * bar colour, the weight, four indicators, the Menu button's visibility and the siren state. It
 * then takes one name off the pult.press queue and clicks the matching button.
 */
package com.normera.pult;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the Pult under Robolectric, its host here, and once a second prints what the screen
 * shows and presses the next button named in -Dpult.press (zero, tare, bn, menu). Not a test: it
 * runs only when named, as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PultRun {
    private Context context;

    /**
     * Returns the first of names whose colour equals color, cut to the part of its entry name
     * before the first underscore, so green_signal prints as green; an unmatched colour prints as
     * RGB hex with alpha masked off, 0xFF00FF00 giving #00FF00.
     */
    private String color(int color, int... names) {
        for (int name : names) {
            if (context.getColor(name) == color) return context.getResources().getResourceEntryName(name).replaceAll("_.*", "");
        }
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private String indicator(PultActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getText() + " " + color(view.getCurrentTextColor(), R.color.active_indicator, R.color.passive_indicator);
    }

    @Test
    public void run() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                context.getString(R.string.server_settings_key), System.getProperty("pult.server", "127.0.0.1")).commit();
        Map<String, Integer> buttons = Map.of("zero", R.id.button1, "tare", R.id.Button01, "bn", R.id.Button02,
                "menu", R.id.Button03);
        // An empty or missing pult.press splits into one empty string; that entry and any unknown
        // name are polled without a click, so the queue still advances one entry per printout.
        Deque<String> presses = new ArrayDeque<>(Arrays.asList(System.getProperty("pult.press", "").split(",")));
        ActivityController<PultActivity> controller = Robolectric.buildActivity(PultActivity.class).setup();
        PultActivity activity = controller.get();
        TextView name = activity.findViewById(R.id.textView3);
        // Twenty 50 ms ticks make a second, so the default run is 1200 ticks; idling adds to each
        // tick, so printouts come only about a second apart.
        for (int tick = 1; tick <= 20 * Integer.getInteger("pult.seconds", 60); tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (tick % 20 != 0) continue;
            System.out.println(name.getText() + " [" + color(PultActivityTest.barColor(activity), R.color.green_signal, R.color.yellow_signal, R.color.red_signal)
                    + "] " + ((TextView) activity.findViewById(R.id.textView1)).getText()
                    + " | " + indicator(activity, R.id.textView2) + ", " + indicator(activity, R.id.textView5)
                    + ", " + indicator(activity, R.id.textView6) + ", " + indicator(activity, R.id.textView7)
                    + " | menu " + (activity.findViewById(R.id.Button03).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + " | siren " + (activity.sirenStarted ? "on" : "off"));
            String press = presses.poll();
            if (press != null && buttons.containsKey(press)) {
                System.out.println("press " + press);
                activity.findViewById(buttons.get(press)).performClick();
            }
        }
        controller.pause().stop().destroy();
    }
}
