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
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Service control card. Buttons run install, update, net start and net stop, and a background loop
 * keeps re-evaluating which buttons are enabled.
 */
public class ServerSetupPanelInit extends JPanel implements ActionListener, SetupPanel, Runnable {

    private static final long serialVersionUID = 1L;

    private ServerSetupGUI gui;

    private JButton buttonUpdate, buttonInstall, buttonStop, buttonStart;
    DefaultStyledDocument document = new DefaultStyledDocument();
    JTextPane txtDebug = new JTextPane(document);
    private Time timerCheckService = new Time();
    private volatile boolean busy = false;

    private final String serviceName = "BeldeLia Monitoring";

    public ServerSetupPanelInit(ServerSetupGUI gui) {
        this.gui = gui;
        create();
        // The polling thread starts after create(), so check() never sees null buttons.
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

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        setLayout(new BorderLayout(5, 5));
        setBorder(new EmptyBorder(20, 20, 20, 20));

        // Only Start and Stop are disabled here; Install and Update keep the default enabled state
        // until the first check().
        disableButtons();

        JPanel panelCentre = new JPanel(new BorderLayout());
        Border border = new EmptyBorder(20, 0, 20, 0);
        panelCentre.setBorder(border);
        panelCentre.add(txtDebug, BorderLayout.CENTER);
        panel.add(panelCentre);

        txtDebug.setOpaque(false);
        txtDebug.setEditable(false);

        this.add(panel, BorderLayout.CENTER);

        JPanel panelButtons = new JPanel(new FlowLayout());
        JPanel panelButtonsLeft = new JPanel(new BorderLayout());
        panelButtons.add(buttonInstall, BorderLayout.WEST);
        panelButtons.add(buttonUpdate, BorderLayout.EAST);
        panelButtons.add(buttonStart);
        panelButtons.add(buttonStop);
        border = new EmptyBorder(20, 0, 0, 0);
        panelButtons.setBorder(border);
        panelButtonsLeft.add(panelButtons, BorderLayout.SOUTH);

        this.add(panelButtonsLeft, BorderLayout.SOUTH);
    }

    @Override
    public void init() {
        System.out.println("ServerSetupPanelInit.init");
        check();
    }

    /**
     * Install stays disabled until the installer calls back. On error it is re-enabled for a
     * retry; on success check() sets all buttons from the status.
     */
    private void install() {
        this.buttonInstall.setEnabled(false);
        this.busy = true;
        this.print("Installing service...");
        new ServerServiceInstaller(new CallListener() {
            @Override
            public boolean completed(CallResult res) {
                busy = false;
                print("Install completed");
                if (res.error) {
                    error(res.message);
                    buttonInstall.setEnabled(true);
                } else {
                    check();
                }
                return true;
            }
        });
    }

    private void forceCheck(){
        gui.manager().serviceController().force();
    }

    /**
     * Start and Update begin enabled and the status overrides them; statuses other than 2 and 3
     * keep that default. Example: status 3 leaves only Stop enabled.
     */
    private void check() {
        ServiceController controller = gui.manager().serviceController();
        boolean enableStart = true;
        boolean enableInstall = false;
        boolean enableStop = false;
        boolean enableUpdate = true;

        // status 3: service is running
        if (controller.status == 3) {
            enableStart = false;
            enableStop = true;
            enableInstall = false;
            enableUpdate = false;
        }

        // status 2: service is not installed
        if (controller.status == 2) {
            enableInstall = true;
            enableStart = false;
            enableUpdate = false;
        }
        if (busy) {
            enableInstall = false;
            enableUpdate = false;
        }
        buttonStart.setEnabled(enableStart);
        buttonStop.setEnabled(enableStop);
        buttonInstall.setEnabled(enableInstall);
        buttonUpdate.setEnabled(enableUpdate);
    }

    private void debug(String text, Color color) {

        // A fresh style per call, so each message keeps its own color.
        StyleContext sc = new StyleContext();
        final Style style = sc.addStyle("style", null);

        StyleConstants.setForeground(style, color);
        StyleConstants.setFontSize(style, 14);

        try {
            // Inserting at offset 0 puts the newest message at the top.
            this.document.insertString(0, text + "\n", style);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean print(String text) {
        debug(text, Color.BLACK);
        return true;
    }

    private boolean error(String text) {
        debug(text, Color.RED);
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        if (obj == buttonInstall) {
            this.install();
        } else if (obj == buttonUpdate) {
            this.update();
        } else if (obj == buttonStart) {
            this.start();
        } else if (obj == buttonStop) {
            this.stop();
        }
    }

    /**
     * Same pattern as install(): Update stays disabled until the updater calls back.
     */
    private void update() {
        this.buttonUpdate.setEnabled(false);
        this.busy = true;
        this.print("Updating BeldeLia Server...");
        new BeldeLiaUpdater(new CallListener() {
            @Override
            public boolean completed(CallResult res) {
                busy = false;
                print("Update started");
                if (res.error) {
                    error(res.message);
                    buttonUpdate.setEnabled(true);
                } else {
                    check();
                }
                return true;
            }
        });
    }

    /**
     * Blocks the caller until net start returns; the command output or error is printed either
     * way.
     */
    private void start() {
        this.disableButtons();
        // net start

        CallResult result = WindowsCommandExecuter.executeWithResponse("cmd.exe", "/c", "net", "start", this.serviceName);
        if(result.error){
            error(result.message);
        } else {
            print(result.message);
        }

        // Buttons are not re-enabled here; the polling loop's next check() sets them from the
        // controller status.
        forceCheck();
    }

    private void disableButtons(){
        buttonStart.setEnabled(false);
        buttonStop.setEnabled(false);
        this.refresh();
    }

    private void stop() {
        this.disableButtons();

        CallResult result = WindowsCommandExecuter.executeWithResponse("cmd.exe", "/c", "net", "stop", this.serviceName);

        if(result.error){
            error(result.message);
        } else {
            print(result.message);
        }

        forceCheck();
    }

    private void refresh(){
        this.repaint();
    }

    @Override
    public void run() {
        // Never exits. Repaints every 500 ms and runs check() whenever timerCheckService reports
        // 1000 ms elapsed.
        while (1 == 1) {
            Utils.sleep(500);
            this.repaint();
            if(this.timerCheckService.elapsed(1000)) SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    check();
                }
            });
        }
    }
}
