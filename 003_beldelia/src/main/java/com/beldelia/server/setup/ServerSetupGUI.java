package com.beldelia.server.setup;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Setup window. Cards are keyed by name, and a card with a registered panel gets init() each time
 * it is shown.
 */
public class ServerSetupGUI extends JFrame implements Runnable, ActionListener {

    private static final long serialVersionUID = 1L;

    private ServerSetup manager;
    private JPanel cards;
    private HashMap<String, SetupPanel> panels = new HashMap<>();

    public ServerSetupGUI(ServerSetup manager) {
        super("BeldeLia Server Setup");
        this.manager = manager;
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // An exception from either call only prints a message; the window is still built.
            this.setIconImage(Toolkit.getDefaultToolkit().getImage("www/images/tray.png"));
        } catch (Exception err) {
            System.out.println("GUI-Unable to set LookAndFeel");
        }
        create();
    }

    public ServerSetup manager() {
        return manager;
    }

    private void create() {
        this.panels.put("init", new ServerSetupPanelInit(this));

        cards = new JPanel(new CardLayout());
        // Each registered panel becomes a card under its map key, so showCard uses the same keys.
        // HashMap order does not matter because cards are picked by name.
        for (Map.Entry<String, SetupPanel> set : panels.entrySet()) {
            SetupPanel panel = set.getValue();
            String name = set.getKey();
            cards.add(name, (JPanel) panel);
            System.out.println("Added:" + name);
        }
        add(cards, BorderLayout.CENTER);

        Image img=new ImageIcon("www/images/logo.png").getImage();
        Image scallImg=img.getScaledInstance(125,44,Image.SCALE_SMOOTH);
        ImageIcon pic = new ImageIcon(scallImg);
        JLabel lblLogo = new JLabel(pic);
        JPanel panelHeader=new JPanel(new BorderLayout());
        panelHeader.add(lblLogo,BorderLayout.NORTH);
        panelHeader.setBackground(Color.LIGHT_GRAY);

        PanelServiceStatus panelService=new PanelServiceStatus(manager);
        panelHeader.add(panelService,BorderLayout.SOUTH);
        panelService.setPreferredSize(new Dimension(100,40));
        this.add(panelHeader, BorderLayout.NORTH);

        showCard("server");

        this.setSize(500, 600);
        this.setVisible(true);
        // Closing the window ends the whole process.
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    public void showCard(String name) {
        System.out.println("ShowCard:"+name);
        (
                (CardLayout)
                        cards.getLayout()).show(cards, name);
        // Names without a registered panel still go to the layout; only init() is skipped.
        SetupPanel setup = this.panels.get(name);
        if(setup!=null) setup.init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public void run() {

    }
}
