/*
 * Entry point that creates the single ServiceController, whose polling thread starts at once. It
 * then builds the setup window, which reads that controller through serviceController().
 */
package com.beldelia.server.setup;

public class ServerSetup {
    private ServiceController serviceController = new ServiceController();
    public ServerSetup() {
        new ServerSetupGUI(this);
    }

    public ServiceController serviceController() {
        return serviceController;
    }
    public static void main(String[] args) {
        new ServerSetup();
    }
}
