package com.beldelia.server.setup;

import com.beldelia.common.app.WindowsCommandExecuter;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.utils.CallResult;

/**
 * Starts itself from the constructor; the listener is called once, on this thread, after the
 * command returns.
 */
public class ServerServiceInstaller extends Thread {

    private CallListener listener;

    public ServerServiceInstaller(CallListener listener) {
        this.listener = listener;
        start();
    }

    @Override
    public void run() {
        System.out.println("ServerServiceInstaller.run");
        // Because of "start", that can be before the batch file finishes.
        CallResult res = WindowsCommandExecuter.executeRuntime("cmd", "/c", "start", "windows_service_install.bat");
        System.out.println("Install Execute Completed");
        if (res.error) {
            listener.completed(CallResult.error(res.message));
        } else {
            listener.completed(CallResult.success());
        }
    }
}
