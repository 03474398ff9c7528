/*
 * Status strip that polls the shared ServiceController about once a second on its own thread and
 * shows the controller's message, green when the status is RUNNING and red for any other status.
 * It only reads the controller's volatile message and status fields, so it shows whatever the
 * controller's own thread last found rather than running a check itself.
 */
package com.beldelia.server.setup;

import com.beldelia.common.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PanelServiceStatus extends JPanel implements Runnable {
	private static final long serialVersionUID = 1L;
	private JLabel labelStatus = new JLabel("");
    private volatile boolean exit = false;

    private ServerSetup manager;
    public PanelServiceStatus(ServerSetup manager) {
        this.manager = manager;
        create();
        new Thread(this).start();
    }

    private void create() {
        labelStatus = new JLabel("Checking service status...");
        labelStatus.setOpaque(true);

        this.setLayout(new BorderLayout());
        add(labelStatus,BorderLayout.CENTER);
    }

    @Override
    public void run() {
        while (!exit) {
            // Sleeping before the first check means the label keeps its startup text for about a
            // second.
            Utils.sleep(1000);
            check();
        }
    }

    private boolean status(String text, byte status) {
        labelStatus.setText(text);
        if (status == ServiceStatus.RUNNING) labelStatus.setBackground(Color.GREEN);
        else labelStatus.setBackground(Color.RED);
        return true;
    }
    private void check() {
        ServiceController scontroller = manager.serviceController();
        status(scontroller.message, scontroller.status);
    }
}
