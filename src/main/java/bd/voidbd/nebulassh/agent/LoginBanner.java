package bd.voidbd.nebulassh.agent;

import android.os.Build;

import java.io.File;

/**
 * Greeter shown when a remote shell opens. It sets expectations immediately: which user the shell
 * runs as, how little of the device is actually reachable from there, and the one command (`nsh`)
 * that turns the shell into a window onto real device state.
 */
final class LoginBanner {

    /**
     * A null agentHome just leaves out the home line. Every line of the result ends in CRLF.
     */
    static String get(File agentHome) {
        StringBuilder sb = new StringBuilder();
        sb.append("NebulaSSH Android agent — ").append(AgentConfig.machineName())
                .append(" (").append(AgentConfig.osVersion()).append(")\n");
        sb.append("Shell runs as the app sandbox user (").append(AgentConfig.username())
                .append("); the system partition is read-only.\n");
        if (agentHome != null) {
            sb.append("Writable home: ").append(agentHome.getAbsolutePath()).append("\n");
        }
        // The first supported ABI is reported, the same way as the device section in DeviceState.
        String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                ? Build.SUPPORTED_ABIS[0] : "unknown";
        sb.append("ABI: ").append(abi).append("\n");
        sb.append("dumpsys/sysfs are denied to app UIDs — run 'nsh' for screen, keyguard, display,\n");
        sb.append("  power, battery, storage and network state ('nsh help').\n");
        // With no bridge available, the banner has no live state line.
        DeviceBridge bridge = DeviceBridge.get();
        if (bridge != null) {
            // Live output of the bridge's 'awake' verb, indented under the banner.
            sb.append("  ").append(bridge.dispatch("awake").trim().replace("\n", "\n  ")).append("\n");
        }
        sb.append("\n");
        // Terminals expect CRLF; normalise whatever the builder produced.
        return sb.toString().replace("\r\n", "\n").replace("\n", "\r\n");
    }

    private LoginBanner() { }
}
