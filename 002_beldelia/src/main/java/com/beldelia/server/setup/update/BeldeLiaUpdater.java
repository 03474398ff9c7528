/*
 * Runs update.bat via cmd on a separate thread and reports the outcome to the listener.
 */
package com.beldelia.server.setup.update;

import com.beldelia.common.app.WindowsCommandExecuter;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.utils.CallResult;

public class BeldeLiaUpdater extends Thread {

    private CallListener listener;

    public BeldeLiaUpdater(CallListener listener) {
        this.listener = listener;
        // Started after the listener is stored, because run reads it.
        this.start();
    }

    @Override
    public void run() {
        CallResult callResult = WindowsCommandExecuter.executeRuntime("cmd", "/c", "start", "update.bat");
        if (callResult.error) listener.completed(CallResult.error(callResult.message));
        else {
            // cmd's start returns without waiting, so success means the script launched, not that
            // it finished.
            listener.completed(CallResult.success());
        }
    }

}
