package bd.voidbd.nebulassh.agent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The agent's start: Android creates it, and while it runs the shell's `nsh` has a bridge. */
public class AgentService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceBridge.install(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        DeviceBridge.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
