/*
 * Runs the service install batch file through cmd on a background thread that the constructor
 * starts. When the command returns, it reports to the listener either an error carrying the
 * command's message or a success.
 */
package com.beldelia.server.setup;

import com.beldelia.common.app.WindowsCommandExecuter;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.utils.CallResult;

import java.nio.file.Paths;

public class ServerServiceInstaller extends Thread {
    private CallListener listener;
    public ServerServiceInstaller(CallListener listener) {
        this.listener = listener;
        start();
    }

    public void run() {
        System.out.println("ServerServiceInstaller.run");
        String path = Paths.get(".").toAbsolutePath().normalize().toString() + "\\windows_service_install.bat";
        // The batch file name is given without a path, so it is resolved against the process
        // working directory.
        CallResult result = WindowsCommandExecuter.executeRuntime("cmd","/c","start", "windows_service_install.bat");

        System.out.println("Install Execute Completed");
        if (result.error) {
            listener.completed(CallResult.error(result.message));
        }
        else listener.completed(CallResult.success());
    }
}
