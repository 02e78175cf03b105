package bd.voidbd.nebulassh.agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the host that opens remote shells: starts AgentService as Android does, prints the
 * banner as a shell opening would, then runs `nsh` with each line of -Dnsh (split at ';', "help"
 * when unset). Its name keeps it out of `mvn test`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteShell {

    @Test
    public void session() {
        ServiceController<AgentService> agent = Robolectric.buildService(AgentService.class).create();
        System.out.print(LoginBanner.get(agent.get().getFilesDir()));
        for (String line : System.getProperty("nsh", "help").split(";")) {
            System.out.println("$ nsh " + line);
            System.out.print(DeviceBridge.get().dispatch(line));
        }
        agent.destroy();
    }
}
