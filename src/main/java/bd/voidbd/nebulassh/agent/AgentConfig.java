package bd.voidbd.nebulassh.agent;

import android.os.Build;

/** What the agent says about the machine and the user its shell runs as. */
final class AgentConfig {

    /** The maker and model, e.g. "Google Pixel 8". */
    static String machineName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The release and API level, e.g. "Android 15, API 35". */
    static String osVersion() {
        return "Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT;
    }

    /** The sandbox user's name as `id -un` prints it: uid 10123 of user 0 is "u0_a123". */
    static String username() {
        int uid = android.os.Process.myUid();
        return "u" + (uid / 100000) + "_a" + (uid % 100000 - android.os.Process.FIRST_APPLICATION_UID);
    }

    private AgentConfig() { }
}
