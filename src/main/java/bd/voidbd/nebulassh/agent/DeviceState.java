/*
 * Gathers a snapshot of device state through app-level Android APIs into named Sections, each an
 * insertion-ordered key/value map, and renders a list of them as aligned text or indented JSON.
 * collect builds eight sections in a fixed order, only filters them by name, and text and json
 * turn the chosen list into output. The section builders share no state and can run in any order;
 * fragile calls are wrapped in catch blocks so a failure drops one row or empties one section
 * instead of aborting the snapshot. fmtBytes and fmtDuration are package-visible and turn raw
 * counts into readable strings.
 */
package bd.voidbd.nebulassh.agent;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Collects device state that app UIDs cannot get from dumpsys or sysfs.
 *
 * <p>Every field comes from app-sandbox-legal APIs: PowerManager, KeyguardManager, DisplayManager,
 * the sticky battery broadcast, Settings, StatFs, ActivityManager, SystemClock and
 * ConnectivityManager. Values that cannot be read are reported as "unknown" or left out.
 */
final class DeviceState {

    /** An ordered group of facts: a name plus key/value rows kept in insertion order. */
    static final class Section {
        /**
         * Used as the bracketed header in text output and as the key in JSON output, and matched
         * exactly by only.
         */
        final String name;
        /**
         * Rows come out in the order they were first put; putting an existing key again replaces
         * its value but keeps its original position.
         */
        final LinkedHashMap<String, Object> kv = new LinkedHashMap<>();
        Section(String name) { this.name = name; }
        /**
         * A null value is stored as an empty string, so text output never prints "null" and JSON
         * keeps the key instead of dropping it; returning this allows chained puts.
         */
        Section put(String k, Object v) { kv.put(k, v == null ? "" : v); return this; }
    }

    /**
     * The order of the adds sets the order of sections in the returned list; agentStats may be
     * null and is merged into the agent section.
     */
    static List<Section> collect(Context ctx, Map<String, Object> agentStats) {
        List<Section> out = new ArrayList<>();
        out.add(screen(ctx));
        out.add(display(ctx));
        out.add(power(ctx));
        out.add(battery(ctx));
        out.add(agent(ctx, agentStats));
        out.add(device());
        out.add(storage(ctx));
        out.add(network(ctx));
        return out;
    }

    // Screen, keyguard, blanking

    private static Section screen(Context ctx) {
        Section s = new Section("screen");
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);

        // A missing PowerManager is reported as the screen being off, not as unknown.
        boolean on = pm != null && pm.isInteractive();
        s.put("on", on);
        s.put("state", displayStateName(defaultDisplayState(ctx)));

        if (km != null) {
            s.put("locked", km.isKeyguardLocked());
            s.put("lock_secure", km.isKeyguardSecure());
            s.put("device_locked", km.isDeviceLocked());
        }

        // Read from the System table with -1 as the "missing" default, so a negative value becomes
        // "unknown"; for example 30000 is shown as "30s".
        int offMs = intSetting(ctx, false, Settings.System.SCREEN_OFF_TIMEOUT, -1);
        s.put("off_timeout", offMs < 0 ? "unknown" : fmtDuration(offMs));
        // Read from the Global table and written raw, so the row shows the stored flag value; it
        // is 0 when the setting is absent.
        int stay = intSetting(ctx, true, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0);
        s.put("stay_on_while_plugged", stay);
        int bright = intSetting(ctx, false, Settings.System.SCREEN_BRIGHTNESS, -1);
        // Shown on a 0 to 255 scale, for example "128 / 255"; a missing setting leaves the row
        // out.
        if (bright >= 0) s.put("brightness", bright + " / 255");
        int brightMode = intSetting(ctx, false, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
        // Only the automatic mode counts as auto; any other non-negative value is reported as manual.
        if (brightMode >= 0) s.put("brightness_mode",
                brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? "auto" : "manual");
        return s;
    }

    private static Section display(Context ctx) {
        Section s = new Section("display");
        DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        // With no DisplayManager the section stays empty; text then skips it, but json still
        // writes an empty object for it.
        if (dm == null) return s;
        Display[] displays = dm.getDisplays();
        if (displays == null) return s;
        for (Display d : displays) {
            DisplayMetrics real = new DisplayMetrics();
            // If reading real metrics fails, the row is still written with whatever the untouched
            // DisplayMetrics holds.
            try { d.getRealMetrics(real); } catch (Throwable ignored) { }
            String mode = String.format(Locale.US,
                    "%s  %dx%d  %.0f dpi  %.1f Hz  rotation %d  [%s]",
                    displayStateName(d.getState()),
                    real.widthPixels, real.heightPixels, (float) real.densityDpi,
                    d.getRefreshRate(), d.getRotation(),
                    d.getName());
            // One row per display, keyed by its id, for example "display.0".
            s.put("display." + d.getDisplayId(), mode);
        }
        return s;
    }

    private static Section power(Context ctx) {
        Section s = new Section("power");
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            s.put("interactive", pm.isInteractive());
            s.put("power_save_mode", pm.isPowerSaveMode());
            s.put("doze_idle", pm.isDeviceIdleMode());
            s.put("battery_optimisation_exempt",
                    pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            // getCurrentThermalStatus exists only from API 29 (Q), so older devices get no thermal
            // row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                s.put("thermal_status", thermalName(pm.getCurrentThermalStatus()));
            }
        }
        long boot = SystemClock.elapsedRealtime();      // includes deep sleep
        long awake = SystemClock.uptimeMillis();        // excludes deep sleep
        s.put("uptime", fmtDuration(boot));
        s.put("cpu_awake", fmtDuration(awake));
        // Time spent in deep sleep is the gap between the two clocks, clamped at zero; for example
        // 10 h since boot with 4 h awake gives "6h 00m".
        s.put("deep_sleep", fmtDuration(Math.max(0, boot - awake)));
        return s;
    }

    // Battery

    private static Section battery(Context ctx) {
        Section s = new Section("battery");
        Intent b = null;
        try {
            // Registering a null receiver for the sticky battery broadcast only returns the last
            // battery intent; nothing stays registered.
            b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Throwable ignored) { }
        if (b == null) return s;

        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percentage of level over scale; level 3 on a scale of 7 gives 300 / 7 = "42%". A
        // negative level or non-positive scale leaves the row out.
        if (level >= 0 && scale > 0) s.put("level", (level * 100 / scale) + "%");

        int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        s.put("status", batteryStatus(status));
        int plugged = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        s.put("plugged", pluggedName(plugged));

        // The extra is in tenths of a degree, so 312 becomes "31.2 C"; MIN_VALUE marks the extra
        // as absent.
        int temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        if (temp != Integer.MIN_VALUE) {
            s.put("temperature", String.format(Locale.US, "%.1f C", temp / 10.0));
        }
        int mv = b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Values of 1000 or more are labelled mV and smaller positive ones V, so 4123 gives "4123
        // mV" and 4 gives "4 V".
        if (mv > 0) s.put("voltage", mv >= 1000 ? (mv + " mV") : (mv + " V"));
        s.put("health", healthName(b.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)));
        return s;
    }

    // Agent itself

    private static Section agent(Context ctx, Map<String, Object> extra) {
        Section s = new Section("agent");
        s.put("package", ctx.getPackageName());
        s.put("version", appVersion(ctx));
        s.put("uid", android.os.Process.myUid());
        s.put("pid", android.os.Process.myPid());
        s.put("shell_uid_note", "app UID: dumpsys/sysfs are denied, this data is read via app APIs");
        if (extra != null) {
            // Caller stats follow the fixed rows; a caller key equal to a fixed key overwrites
            // that value in place.
            for (Map.Entry<String, Object> e : extra.entrySet()) s.put(e.getKey(), e.getValue());
        }
        return s;
    }

    // Stable device identity

    private static Section device() {
        Section s = new Section("device");
        s.put("model", AgentConfig.machineName());
        s.put("android", AgentConfig.osVersion());
        s.put("security_patch", Build.VERSION.SECURITY_PATCH);
        // The first supported ABI is the device's preferred one; an empty or absent list gives
        // "unknown".
        String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                ? Build.SUPPORTED_ABIS[0] : "unknown";
        s.put("abi", abi);
        s.put("board", Build.BOARD);
        return s;
    }

    // Storage and memory

    private static Section storage(Context ctx) {
        Section s = new Section("storage");
        s.put("data", fmtFs(Environment.getDataDirectory()));
        File agentHome = ctx.getFilesDir();
        if (agentHome != null) s.put("agent_home", fmtFs(agentHome));

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            try {
                am.getMemoryInfo(mi);
                // Free and total RAM in one row; if getMemoryInfo throws, the row is left out.
                s.put("ram", fmtBytes(mi.availMem) + " free of " + fmtBytes(mi.totalMem)
                        + (mi.lowMemory ? "  (LOW MEMORY)" : ""));
            } catch (Throwable ignored) { }
        }
        return s;
    }

    // Network

    private static Section network(Context ctx) {
        Section s = new Section("network");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                Network net = cm.getActiveNetwork();
                // No active network, or no capabilities for it, both produce "none" and no
                // validated or metered rows.
                NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
                if (caps == null) {
                    s.put("active", "none");
                } else {
                    s.put("active", transportName(caps));
                    s.put("validated", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                    // Metered is reported as the absence of the NOT_METERED capability.
                    s.put("metered", !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                }
            } catch (Throwable ignored) { }
        }
        String addrs = ipv4Addresses();
        if (!addrs.isEmpty()) s.put("addresses", addrs);
        return s;
    }

    // Rendering

    static String text(List<Section> sections) {
        StringBuilder sb = new StringBuilder();
        for (Section s : sections) {
            // Empty sections produce no header at all in text output.
            if (s.kv.isEmpty()) continue;
            sb.append('[').append(s.name).append("]\n");
            int width = 0;
            // Width is the longest key, so every value starts in the same column; keys "on" and
            // "lock_secure" give width 11 and "on" is padded with 9 spaces.
            for (String k : s.kv.keySet()) width = Math.max(width, k.length());
            for (Map.Entry<String, Object> e : s.kv.entrySet()) {
                sb.append("  ").append(pad(e.getKey(), width)).append("  ")
                        .append(e.getValue()).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    static String json(List<Section> sections) {
        JSONObject root = new JSONObject();
        for (Section s : sections) {
            JSONObject sec = new JSONObject();
            for (Map.Entry<String, Object> e : s.kv.entrySet()) {
                // A put that throws skips only that row; the rest of the section is still written.
                try { sec.put(e.getKey(), e.getValue()); } catch (Exception ignored) { }
            }
            try { root.put(s.name, sec); } catch (Exception ignored) { }
        }
        // Indents nested objects by two spaces, falling back to compact form if that fails.
        try { return root.toString(2); } catch (Exception e) { return root.toString(); }
    }

    /** Pick named sections out of a list, in the order the names are given. */
    static List<Section> only(List<Section> sections, String... names) {
        List<Section> out = new ArrayList<>();
        // The outer loop runs over names, so output follows the order of names; unknown names are
        // ignored and a repeated name adds the section again.
        for (String n : names) for (Section s : sections) if (s.name.equals(n)) out.add(s);
        return out;
    }

    // Helpers

    private static int defaultDisplayState(Context ctx) {
        DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        // Missing display service or default display both map to STATE_UNKNOWN, which
        // displayStateName renders as "UNKNOWN".
        if (dm == null) return Display.STATE_UNKNOWN;
        Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
        return d == null ? Display.STATE_UNKNOWN : d.getState();
    }

    private static String displayStateName(int state) {
        switch (state) {
            case Display.STATE_ON:          return "ON";
            case Display.STATE_OFF:         return "OFF";
            case Display.STATE_DOZE:        return "DOZE";
            case Display.STATE_DOZE_SUSPEND:return "DOZE_SUSPEND";
            case Display.STATE_ON_SUSPEND:  return "ON_SUSPEND"; // API 28+
            case Display.STATE_VR:          return "VR";         // API 26+
            default:                        return "UNKNOWN";
        }
    }

    /**
     * Maps PowerManager thermal status codes to lowercase labels; an unmatched code gives
     * "unknown".
     */
    private static String thermalName(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE:      return "none";
            case PowerManager.THERMAL_STATUS_LIGHT:     return "light";
            case PowerManager.THERMAL_STATUS_MODERATE:  return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE:    return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL:  return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN:  return "shutdown";
            default:                                    return "unknown";
        }
    }

    /**
     * Unmatched status codes, including the -1 default for a missing extra, give "unknown".
     */
    private static String batteryStatus(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:     return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:  return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL:         return "full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "not charging";
            default:                                         return "unknown";
        }
    }

    /**
     * Only five health codes are named; every other code, including the -1 default, gives
     * "unknown".
     */
    private static String healthName(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:         return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:     return "overheat";
            case BatteryManager.BATTERY_HEALTH_DEAD:         return "dead";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "over voltage";
            case BatteryManager.BATTERY_HEALTH_COLD:         return "cold";
            default:                                         return "unknown";
        }
    }

    private static String pluggedName(int plugged) {
        // The value is a bitmask; 0 means not plugged in.
        if (plugged == 0) return "none";
        StringBuilder sb = new StringBuilder();
        if ((plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0) sb.append("ac ");
        if ((plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0) sb.append("usb ");
        if ((plugged & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0) sb.append("wireless ");
        // Known bits are joined by spaces, so AC plus USB gives "ac usb"; a nonzero mask with none
        // of the three known bits is shown as its number.
        return sb.length() == 0 ? String.valueOf(plugged) : sb.toString().trim();
    }

    private static String transportName(NetworkCapabilities c) {
        // Checks run in this order and the first match wins, so capabilities carrying both wifi
        // and vpn report "wifi".
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return "bluetooth";
        return "other";
    }

    private static String ipv4Addresses() {
        StringBuilder sb = new StringBuilder();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                // Down and loopback interfaces are skipped, and only IPv4 addresses are listed.
                if (!iface.isUp() || iface.isLoopback()) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address) {
                        if (sb.length() > 0) sb.append("  ");
                        sb.append(iface.getName()).append(' ').append(a.getHostAddress());
                    }
                }
            }
        } catch (Throwable ignored) { }
        return sb.toString();
    }

    private static String appVersion(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Shows the version name followed by the version code in parentheses; any failure
            // gives "unknown".
            return p.versionName + " (" + p.versionCode + ")";
        } catch (Throwable e) {
            return "unknown";
        }
    }

    /**
     * global picks Settings.Global, otherwise Settings.System; any exception returns dflt, so
     * callers use dflt as their "not available" marker.
     */
    private static int intSetting(Context ctx, boolean global, String key, int dflt) {
        try {
            return global ? Settings.Global.getInt(ctx.getContentResolver(), key, dflt)
                    : Settings.System.getInt(ctx.getContentResolver(), key, dflt);
        } catch (Throwable e) {
            return dflt;
        }
    }

    private static String fmtFs(File f) {
        try {
            StatFs fs = new StatFs(f.getAbsolutePath());
            long free = fs.getAvailableBytes();
            long total = fs.getTotalBytes();
            // Integer percent of used space; 100 GB total with 25 GB free gives 75, and a zero
            // total gives 0 instead of dividing by zero.
            int usedPct = total > 0 ? (int) ((total - free) * 100 / total) : 0;
            return fmtBytes(free) + " free of " + fmtBytes(total) + "  (" + usedPct + "% used)";
        } catch (Throwable e) {
            return "unavailable";
        }
    }

    /**
     * Values under 1024 stay in bytes; larger ones are divided by 1024 until below 1024 or TB is
     * reached, so 1536 gives "1.5 KB" and 5,000,000,000 gives "4.7 GB".
     */
    static String fmtBytes(long b) {
        if (b < 1024) return b + " B";
        String[] u = {"KB", "MB", "GB", "TB"};
        double v = b / 1024.0;
        int i = 0;
        while (v >= 1024 && i < u.length - 1) { v /= 1024; i++; }
        return String.format(Locale.US, "%.1f %s", v, u[i]);
    }

    /**
     * Under one second stays in ms; otherwise only the two largest units are shown, so 90,061,000
     * ms is 1 day, 1 h, 1 min, 1 s and prints "1d 01h 01m", dropping the seconds.
     */
    static String fmtDuration(long ms) {
        if (ms < 1000) return ms + " ms";
        long s = ms / 1000;
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60, sec = s % 60;
        if (d > 0) return String.format(Locale.US, "%dd %02dh %02dm", d, h, m);
        if (h > 0) return String.format(Locale.US, "%dh %02dm", h, m);
        if (m > 0) return String.format(Locale.US, "%dm %02ds", m, sec);
        return sec + "s";
    }

    /**
     * Right-pads with spaces to width w; strings already at least w long are returned unchanged.
     */
    private static String pad(String s, int w) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < w) sb.append(' ');
        return sb.toString();
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private DeviceState() { }
}
