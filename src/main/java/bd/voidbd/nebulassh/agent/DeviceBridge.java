/*
 * Reads the words after nsh and picks help, every section as text, the screen and power pair, or a
 * chosen list as text or JSON. Except for help, each call gathers fresh facts through
 * DeviceState.collect. The one instance sits in a volatile static, so a thread calling get() sees
 * the latest install or clear.
 */
package bd.voidbd.nebulassh.agent;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Answers the shell's `nsh` command from DeviceState. The running agent installs one on its
 * application context; while none is installed, get() returns null.
 */
final class DeviceBridge {

    private static final String HELP =
            "usage: nsh [json] [SECTION ...] | nsh awake | nsh help\n"
            + "  nsh                  all sections as text\n"
            + "  nsh SECTION ...      those sections, in the order given\n"
            + "  nsh json [SECTION ...]  the same as JSON\n"
            + "  nsh awake            the screen and power sections\n"
            + "  nsh help             this text\n"
            + "sections: screen display power battery agent device storage network\n";

    private static volatile DeviceBridge installed;

    private final Context context;

    private DeviceBridge(Context context) { this.context = context; }

    static DeviceBridge get() { return installed; }

    static void install(Context ctx) { installed = new DeviceBridge(ctx); }

    static void clear() { installed = null; }

    /** Takes what follows `nsh` on the command line and returns its output. */
    String dispatch(String line) {
        String trimmed = line == null ? "" : line.trim();
        // Splitting an empty string would yield one empty word, so that case becomes an empty
        // array and falls through to all sections as text.
        String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        if (words.length > 0 && words[0].equals("help")) return HELP;
        List<DeviceState.Section> all = DeviceState.collect(context, null);
        if (words.length == 0) return DeviceState.text(all);
        if (words[0].equals("awake")) return DeviceState.text(DeviceState.only(all, "screen", "power"));
        boolean json = words[0].equals("json");
        // Only the first word is checked for json, and a bare json keeps every section, empty ones
        // included.
        List<DeviceState.Section> picked = json && words.length == 1 ? all
                : DeviceState.only(all, json ? Arrays.copyOfRange(words, 1, words.length) : words);
        // Reached when no named section matches, e.g. nsh bogus or nsh json bogus.
        if (picked.isEmpty()) return "nsh: '" + trimmed + "' selects no section; see 'nsh help'\n";
        return json ? DeviceState.json(picked) + "\n" : DeviceState.text(picked);
    }
}
