/*
 * Main setup panel with Install, Update, Start Service and Stop Service buttons above a read-only
 * log in which the newest line appears on top. Button states come from check(), which reads the
 * shared ServiceController's last status. A background loop repaints every 500 ms and calls
 * check() whenever timerCheckService.elapsed(1000) is true, and init() calls check() directly when
 * the card is shown. Start and Stop run net start or net stop synchronously, log the output and
 * force the controller to recheck. Install and Update hand the work to background workers, whose
 * callbacks log the outcome and restore the buttons.
 */
package com.beldelia.server.setup;

import com.beldelia.common.app.WindowsCommandExecuter;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.setup.update.BeldeLiaUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import oshi.SystemInfo;

public class ServerSetupPanelInit extends JPanel implements ActionListener, SetupPanel, Runnable {
    private ServerSetupGUI gui;
    private SystemInfo info;

    private JButton buttonUpdate, buttonInstall, buttonStop, buttonStart;

    DefaultStyledDocument document = new DefaultStyledDocument();
    JTextPane txtDebug = new JTextPane(document);

    /**
     * Throttles the background loop's calls to check(), which runs every 500 ms.
     */
    private Time timerCheckService = new Time();
    private volatile boolean serviceRunning = false;
    /**
     * True from the Install click until the installer callback, so check() leaves Install disabled
     * while the installer is still running.
     */
    private volatile boolean installStarted = false;

    /**
     * Name passed to net start and net stop; ServiceController looks up the same name.
     */
    private final String serviceName = "BeldeLia Monitoring";

    public ServerSetupPanelInit(ServerSetupGUI gui) {
        this.gui = gui;
        create();
        new Thread(this).start();
    }
    private void create() {
        buttonUpdate = new JButton("Update");
        buttonInstall = new JButton("Install");
        buttonStart = new JButton("Start Service");
        buttonStop = new JButton("Stop Service");

        buttonUpdate.addActionListener(this);
        buttonInstall.addActionListener(this);

        buttonStart.addActionListener(this);
        buttonStop.addActionListener(this);

        JPanel center = new JPanel();
        center.setLayout(new BorderLayout());


        this.setLayout(new BorderLayout(5, 5));
        this.setBorder(new EmptyBorder(20,20,20,20));

        // Only Start and Stop begin disabled; Install and Update stay enabled until the first
        // check() sets all four.
        disableButtons();

        JPanel panelInfo = new JPanel(new BorderLayout());
        panelInfo.setBorder(new EmptyBorder(20,0,20,0));
        panelInfo.add(txtDebug,BorderLayout.CENTER);
        center.add(panelInfo);

        txtDebug.setOpaque(false);
        txtDebug.setEditable(false);

        this.add(center, BorderLayout.CENTER);

        JPanel panelButtons = new JPanel(new FlowLayout());

        JPanel panelSouth = new JPanel(new BorderLayout());
        // FlowLayout ignores these constraints, so the buttons appear in the order they are added:
        // Install, Update, Start, Stop.
        panelButtons.add(buttonInstall,BorderLayout.WEST);
        panelButtons.add(buttonUpdate,BorderLayout.EAST);
        panelButtons.add(buttonStart);
        panelButtons.add(buttonStop);
        panelButtons.setBorder(new EmptyBorder(20,0,0,0));
        panelSouth.add(panelButtons,BorderLayout.SOUTH);

        this.add(panelSouth, BorderLayout.SOUTH);
    }


    @Override
    public void init() {
        System.out.println("ServerSetupPanelInit.init");
        check();
    }

    /**
     * Install is disabled so it cannot be clicked twice while the installer thread runs. The
     * callback re-enables it on error, and the periodic check() re-enables it once no installer
     * is running and the service still reports not installed.
     */
    private void install() {
        buttonInstall.setEnabled(false);
        installStarted = true;
        print("Installing service...");
        // The callback runs on the installer's thread, not on the Swing event thread.
        new ServerServiceInstaller(new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                print("Install completed");
                installStarted = false;
                if (result.error) { error(result.message);
                    buttonInstall.setEnabled(true);
                }
                else check();
                return true;
            }
        });
    }

    private void forceCheck() {
        gui.manager().serviceController().force();
    }
    private void check() {
        // Check Installed or not
        ServiceController scontroller = gui.manager().serviceController();
        // The defaults fit a stopped service, with only Start enabled; the UNKNOWN and ERROR
        // statuses also fall through to these defaults.
        boolean enableStart = true, enableStop = false, enableInstall = false, enableUpdate = false;
        int status = ServiceStatus.UNKNOWN;

        if (scontroller.status == ServiceStatus.RUNNING) {
            enableStart = false;
            enableStop = true;
            enableInstall = false;
        }
        if (scontroller.status == ServiceStatus.NOT_INSTALLED) {
            enableInstall = !installStarted;
            enableStart = false;
        }
        // Update follows Start. For RUNNING, only Stop is enabled. For NOT_INSTALLED while the
        // installer runs, all four buttons are disabled.
        enableUpdate = enableStart;

        buttonStart.setEnabled(enableStart);
        buttonStop.setEnabled(enableStop);
        buttonInstall.setEnabled(enableInstall);
        buttonUpdate.setEnabled(enableUpdate);

    }

    private void debug(String text, Color color) {
        // A new style is built for each line, with the given colour at font size 14.
        Style def = new StyleContext().addStyle("style", null);
        StyleConstants.setForeground(def, color);
        StyleConstants.setFontSize(def, 14);
        try {
            // Inserting at offset 0 places each new line above the older ones.
            document.insertString(0, text + "\n", def);
        } catch (Exception e) {e.printStackTrace();}
    }
    private boolean print(String text) {
        debug(text, Color.BLACK);
        return true;
    }
    private boolean error(String error) {
        debug(error, Color.RED);
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object item = e.getSource();
        if (item == buttonInstall) {
            install();
        }
        else if (item == buttonUpdate) {
            update();
        }
        else if (item == buttonStart) {
            start();
        }
        else if (item == buttonStop) {
            stop();
        }
    }

    private void update() {
        // Stays disabled until the updater's callback runs; on success, check() sets it again from
        // the current status.
        buttonUpdate.setEnabled(false);
        print("Updating BeldeLia Server...");
        new BeldeLiaUpdater(new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                print("Update started");
                if (result.error) {
                    error(result.message);
                    buttonUpdate.setEnabled(true);
                }
                else check();
                return true;
            }
        });
    }

    private void start() {
        disableButtons();
        // net start runs on the thread that handled the click and returns before the method
        // continues; its output is logged in black, or its error in red.
        CallResult result = WindowsCommandExecuter.executeWithResponse("cmd.exe", "/c", "net", "start",serviceName);
        if (result.error) {error(result.message);}
        else print(result.message);
        // Makes the controller recheck on its next 200 ms tick instead of waiting up to 10 s; the
        // panel's next check() then restores the buttons.
        forceCheck();
    }
    private void disableButtons() {
        buttonStart.setEnabled(false);
        buttonStop.setEnabled(false);
        refresh();
    }
    private void stop() {
        disableButtons();
        CallResult result = WindowsCommandExecuter.executeWithResponse("cmd.exe", "/c", "net", "stop",serviceName);
        if (result.error) {error(result.message);}
        else print(result.message);
        forceCheck();
    }

    private void refresh() {
        repaint();
    }
    @Override
    public void run() {

        // The loop has no exit condition, so it runs until the program ends.
        while (true) {
            Utils.sleep(500);
            refresh();
            if (timerCheckService.elapsed(1000)) {
                check();
            }
        }

    }
}
