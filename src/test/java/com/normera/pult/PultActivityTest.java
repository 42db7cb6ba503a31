package com.normera.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PultActivityTest {
    private Context context;

    @Before
    public void pointAtThisMachine() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.server_settings_key), "127.0.0.1").commit();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the looper before it tests the condition, so an update posted by a
        // background thread is seen in the same pass; at 50 ms a pass there are at most about 400
        // passes.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    static int barColor(PultActivity activity) {
        Drawable bar = activity.findViewById(R.id.textView3).getBackground();
        return bar instanceof ColorDrawable ? ((ColorDrawable) bar).getColor() : 0;
    }

    @Test
    public void startsWithNoTerminalShowsYellowBarAndEndsItsThreads() throws Exception {
        // The threads alive before setup are recorded, so the final check looks only at threads
        // that started during this test.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<PultActivity> controller = Robolectric.buildActivity(PultActivity.class).setup();
        PultActivity activity = controller.get();
        // the network is up, so ClientThread leaves Wi-Fi on
        Thread.sleep(500);
        assertTrue(context.getSystemService(WifiManager.class).isWifiEnabled());

        for (int id : new int[] {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView5, R.id.textView6,
                R.id.textView7, R.id.button1, R.id.Button01, R.id.Button02, R.id.Button03}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(context.getString(R.string.name_settings_default),
                ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Button03).getVisibility());
        int yellow = context.getColor(R.color.yellow_signal);
        assertTrue(idleUntil(() -> barColor(activity) == yellow));

        controller.pause().stop().destroy();
        // Its two timers and two threads end; the framework's own threads may stay.
        assertTrue(idleUntil(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> !before.contains(e.getKey()))
                .noneMatch(e -> e.getKey().getName().startsWith("Timer-")
                        || Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.normera")))));
    }

    @Test
    public void settingsMenuOpensSettingsAndResumeAppliesThem() {
        ActivityController<PultActivity> controller = Robolectric.buildActivity(PultActivity.class).setup();
        PultActivity activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Building SettingsActivity from the recorded intent loads its preference screen, so each
        // key the activity reads must name a preference there.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        for (int key : new int[] {R.string.name_settings_key, R.string.server_settings_key,
                R.string.menu_button_settings_key}) {
            assertNotNull(settings.findPreference(context.getString(key)));
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.name_settings_key), "Весы 2")
                .putBoolean(context.getString(R.string.menu_button_settings_key), true).commit();
        // Pausing and resuming runs onResume again, so the stored name should appear in textView3
        // and the Menu button setting should decide Button03's visibility.
        controller.pause().resume();
        assertEquals("Весы 2", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Button03).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.menu_button_settings_key), false).commit();
        controller.pause().resume();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Button03).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void withNoActiveNetworkBarIsRedAndWifiIsRestarted() throws Exception {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        // With Wi-Fi off and no active network, the test expects the red bar and Wi-Fi switched
        // back on.
        wifi.setWifiEnabled(false);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<PultActivity> controller = Robolectric.buildActivity(PultActivity.class).setup();
        int red = context.getColor(R.color.red_signal);
        assertTrue(idleUntil(() -> barColor(controller.get()) == red && wifi.isWifiEnabled()));
        controller.pause().stop().destroy();
    }

    /**
     * A terminal of the test's own: it takes one connection after another, counts them, records each
     * command code and answers each GET_BRUTTO with reply[0], or not at all while that is null.
     */
    static void serve(ServerSocket server, List<Byte> commands, byte[][] reply, AtomicInteger connections) {
        // try-with-resources closes each accepted socket when its read loop ends, and the outer
        // loop then waits for the next connection; the counter lets the test see a reconnect.
        while (!server.isClosed()) try (Socket socket = server.accept()) {
            connections.incrementAndGet();
            NormeraProtocol framing = new NormeraProtocol();
            StreamConnection link = new StreamConnection();
            CommandProtocol terminal = new CommandProtocol() {
                @Override
                public void receive(byte[] data, int len) {
                    commands.add(data[1]);
                    // Only the command code data[1] is recorded; -61 is the signed byte 0xC3, and
                    // reply[0] is read again on each request, so the test can change or silence
                    // the answer while the connection stays open.
                    if (data[1] == -61 && reply[0] != null) protocol.write(reply[0]);
                }
            };
            link.setProtocol(framing);
            link.setStream(socket);
            framing.setConnection(link);
            framing.setCommandProtocol(terminal);
            terminal.setTransportProtocol(framing);
            byte[] buf = new byte[100];
            // Only the n bytes just read are copied and passed on, so link.read never sees stale
            // bytes from buf; read returns -1 once the panel closes the socket, which ends the
            // loop.
            for (int n; (n = socket.getInputStream().read(buf)) > 0; ) link.read(Arrays.copyOf(buf, n));
        } catch (IOException e) {
            // the panel hung up, or the test closed the server
        }
    }

    @Test
    public void showsTerminalWeightSendsZeroSoundsSirenAndReconnectsAfterSilence() throws Exception {
        int port = Integer.parseInt(context.getString(R.string.server_port));
        // serve adds to this list on its own thread while the test reads it, hence a
        // CopyOnWriteArrayList.
        List<Byte> commands = new CopyOnWriteArrayList<>();
        // The reply carries BCD 0x012345, low byte first, with status 0x03 for three decimals, so
        // the panel should show 12.345.
        byte[][] reply = {{1, -61, 0x45, 0x23, 0x01, 0x03}};
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> serve(server, commands, reply, connections)).start();
            ActivityController<PultActivity> controller = Robolectric.buildActivity(PultActivity.class).setup();
            PultActivity activity = controller.get();
            TextView weight = activity.findViewById(R.id.textView1);
            int green = context.getColor(R.color.green_signal);
            assertTrue(idleUntil(() -> "12.345".contentEquals(weight.getText()) && barColor(activity) == green));

            // Clicking button1 should send command -111, the signed byte 0x91.
            activity.findViewById(R.id.button1).performClick();
            assertTrue(idleUntil(() -> commands.contains((byte) -111)));
            int afterZero = commands.size();
            // Waiting for three more commands after the first -111 shows that polling went on; the
            // frequency check then requires that command to have been sent just once.
            assertTrue(idleUntil(() -> commands.size() > afterZero + 2));
            assertEquals(1, Collections.frequency(commands, (byte) -111));

            // Only the status byte changes, to the overload bit 0x08. The SoundPool sits in the
            // private field sp, so reflection reaches it to ask whether the siren resource was
            // played.
            reply[0] = new byte[] {1, -61, 0x45, 0x23, 0x01, 0x08};
            Field pool = PultActivity.class.getDeclaredField("sp");
            pool.setAccessible(true);
            ShadowSoundPool siren = shadowOf((SoundPool) pool.get(activity));
            assertTrue(idleUntil(() -> "ПЕРЕГ.".contentEquals(weight.getText()) && siren.wasResourcePlayed(R.raw.siren)));

            // about 9 s with no reply closes the socket, and ClientThread connects again
            reply[0] = null;
            // A second accepted connection means the panel dropped the silent one and connected
            // again.
            assertTrue(idleUntil(() -> connections.get() == 2));
            controller.pause().stop().destroy();
            // the looping siren's pool is released (PlayerBase's state 0)
            assertEquals(0, (int) ReflectionHelpers.getField(pool.get(activity), "mState"));
        }
    }
}
