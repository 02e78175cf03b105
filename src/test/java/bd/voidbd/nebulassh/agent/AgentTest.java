/*
 * Runs the agent under Robolectric and checks what the shell sees: the login banner and the output
 * of each nsh form. Each test starts with the service created and ends with it destroyed, and
 * reaches the bridge through nsh(). Device facts are set beforehand through a sticky battery
 * broadcast, StatFs stats, Settings and the process uid, so each expected row can be worked out
 * from its inputs. The last three tests call DeviceState's helpers directly on hand-made sections
 * and numbers.
 */
package bd.voidbd.nebulassh.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AgentService> agent;

    @Before
    public void startAgent() {
        // create() runs onCreate, which installs the bridge that nsh() and the banner read.
        agent = Robolectric.buildService(AgentService.class).create();
    }

    @After
    public void stopAgent() {
        agent.destroy();
    }

    private static String nsh(String line) {
        return DeviceBridge.get().dispatch(line);
    }

    private void battery(int level, int scale, int plugged, int voltage) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage));
    }

    /**
     * at starts at -1 so the first part may sit at index 0; indexOf searches from the start, so
     * each part's first occurrence must lie after the previous one's.
     */
    private static void assertInOrder(String text, String... parts) {
        int at = -1;
        for (String p : parts) {
            int next = text.indexOf(p);
            assertTrue(p + " after index " + at + " in\n" + text, next > at);
            at = next;
        }
    }

    @Test
    public void runningAgentFeedsBannerItsLiveLines() {
        assertNotNull(DeviceBridge.get());
        // With the bridge installed, the banner carries the screen section right after the help
        // hint; once the service is destroyed it must drop it.
        assertInOrder(LoginBanner.get(null), "('nsh help').\r\n  [screen]\r\n    on", "\r\n  [power]\r\n");
        agent.destroy();
        assertNull(DeviceBridge.get());
        assertFalse(LoginBanner.get(null).contains("[screen]"));
    }

    @Test
    public void bannerGreetsShellInCrlfLines() {
        // A uid of 10123 is user 0, app 123, hence u0_a123 below.
        ShadowProcess.setUid(10123);
        String banner = LoginBanner.get(new File("/data/agent"));
        assertInOrder(banner,
                "NebulaSSH Android agent — robolectric robolectric (Android 15, API 35)\r\n",
                "sandbox user (u0_a123)", "Writable home: /data/agent\r\n", "ABI: ", "run 'nsh'",
                "('nsh help').\r\n  [screen]", "\r\n\r\n");
        assertTrue(banner.endsWith("\r\n"));
        // Removing every CRLF must leave no newline, so no line ends in a bare LF.
        assertFalse(banner.replace("\r\n", "").contains("\n"));
        assertFalse(LoginBanner.get(null).contains("Writable home"));
    }

    @Test
    public void reportShowsDeviceFactsInSectionOrder() {
        // Level 45 of scale 50 is 90%, plugged 5 is the AC and wireless bits, and the 312 that
        // battery() sends is tenths of a degree, 31.2 C.
        battery(45, 50, 5, 4);
        // 26214400 blocks of 4096 bytes are 100.0 GB and 6553600 free blocks are 25.0 GB, hence
        // 75% used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 26214400, 6553600, 6553600);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        String all = nsh("");
        assertInOrder(all, "[screen]", "off_timeout            30s", "brightness_mode        auto",
                "[display]", "[power]", "[battery]", "level        90%", "status       charging",
                "plugged      ac wireless", "temperature  31.2 C", "voltage      4 V",
                "[agent]", "package         bd.voidbd.nebulassh.agent", "version         1.0 (1)",
                "[device]", "[storage]", "data        25.0 GB free of 100.0 GB  (75% used)",
                "[network]");
        String picked = nsh("battery screen");
        assertInOrder(picked, "[battery]", "[screen]");
        assertFalse(picked.contains("[power]"));
    }

    @Test
    public void batteryRowsFollowTheirUnits() {
        // A scale of 0 drops the level row, plugged 8 prints as the bare number, and 4200 is shown
        // in mV where 4 was shown in V.
        battery(45, 0, 8, 4200);
        String text = nsh("battery");
        assertFalse(text.contains("level"));
        assertTrue(text.contains("plugged      8\n"));
        assertTrue(text.contains("voltage      4200 mV\n"));
    }

    @Test
    public void jsonKeepsEmptySectionsThatTextSkips() throws Exception {
        JSONObject json = new JSONObject(nsh("json"));
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) names.add(it.next());
        assertEquals(Arrays.asList("screen", "display", "power", "battery", "agent", "device",
                "storage", "network"), names);
        // No battery broadcast is sent here, so the section is an empty object in JSON yet absent
        // from the text.
        assertEquals(0, json.getJSONObject("battery").length());
        assertFalse(nsh("").contains("[battery]"));
        JSONObject power = new JSONObject(nsh("json power"));
        assertEquals(1, power.length());
        assertTrue(power.getJSONObject("power").has("deep_sleep"));
    }

    @Test
    public void awakeShowsScreenAndPower() {
        String awake = nsh("awake");
        assertInOrder(awake, "[screen]", "[power]");
        assertFalse(awake.contains("[display]"));
    }

    @Test
    public void helpListsVerbsAndMistakesPointThere() {
        assertInOrder(nsh("help"), "json", "awake", "screen display power battery agent device storage network");
        for (String line : new String[] {"bogus", "json bogus"}) {
            String out = nsh(line);
            // Each mistake yields a single line whose only newline is the last character.
            assertTrue(out, out.contains("nsh help") && out.indexOf('\n') == out.length() - 1);
        }
    }

    @Test
    public void textAlignsValuesAndSkipsEmptySections() {
        List<DeviceState.Section> sections = Arrays.asList(
                new DeviceState.Section("screen").put("on", true).put("off_timeout", null),
                new DeviceState.Section("battery"));
        // Keys pad to the longest key plus two, 13 columns for off_timeout; a null value prints as
        // nothing and the empty battery section is left out.
        assertEquals("[screen]\n  on           true\n  off_timeout  \n\n", DeviceState.text(sections));
    }

    @Test
    public void onlyFollowsRequestedOrder() {
        List<DeviceState.Section> sections = Arrays.asList(
                new DeviceState.Section("a"), new DeviceState.Section("b"));
        List<String> names = new ArrayList<>();
        // The unknown x is dropped while the repeated b and the requested order are kept.
        for (DeviceState.Section s : DeviceState.only(sections, "b", "x", "a", "b")) names.add(s.name);
        assertEquals(Arrays.asList("b", "a", "b"), names);
    }

    @Test
    public void formatsBytesAndDurations() {
        assertEquals("1023 B", DeviceState.fmtBytes(1023));
        assertEquals("1.5 KB", DeviceState.fmtBytes(1536));
        // 2L << 50 is 2^51 bytes, 2048 TB, so no unit larger than TB follows.
        assertEquals("2048.0 TB", DeviceState.fmtBytes(2L << 50));
        assertEquals("999 ms", DeviceState.fmtDuration(999));
        assertEquals("45s", DeviceState.fmtDuration(45000));
        assertEquals("1m 30s", DeviceState.fmtDuration(90000));
        // 3723000 ms is 1h 2m 3s; the seconds are dropped and minutes get two digits.
        assertEquals("1h 02m", DeviceState.fmtDuration(3723000));
        // 51 hours and 30 seconds make 2d 3h, with the 30 s dropped.
        assertEquals("2d 03h 00m", DeviceState.fmtDuration((51 * 3600 + 30) * 1000L));
    }
}
