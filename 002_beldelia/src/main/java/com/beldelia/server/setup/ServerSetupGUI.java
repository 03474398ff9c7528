/*
 * Main setup window: a CardLayout holds setup panels keyed by name, currently only "init", beneath
 * a header with a scaled logo and the live service status strip. Panels are put in the map first,
 * then each is added to the card container under its map key, so showCard can switch by the same
 * key and call that panel's init. Closing the window exits the program.
 */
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

public class ServerSetupGUI extends JFrame implements Runnable, ActionListener {
    private ServerSetup manager;
    private JPanel cards;
    private HashMap<String,SetupPanel> panels = new HashMap();

    public ServerSetupGUI(ServerSetup manager) {
        super("BeldeLia Server Setup");
        this.manager = manager;
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
            Image img = Toolkit.getDefaultToolkit().getImage("www/images/tray.png");
            setIconImage(img);
        } catch (Exception e) {
            System.out.println("GUI-Unable to set LookAndFeel");
        }

        create();
    }

    public ServerSetup manager() {return manager;}
    private void create() {
        panels.put("init",new ServerSetupPanelInit(this));

        cards = new JPanel(new CardLayout());
        for (Map.Entry<String,SetupPanel> entry : panels.entrySet()) {
            SetupPanel panel = entry.getValue();
            String name = entry.getKey();
            // The cast requires every SetupPanel in the map to also be a JPanel; otherwise a
            // ClassCastException is thrown here.
            cards.add(name,(JPanel) panel);
            System.out.println("Added:" + name);
        }
        this.add(cards, BorderLayout.CENTER);

        ImageIcon logo = new ImageIcon("www/images/logo.png");
        Image img = logo.getImage().getScaledInstance(125,44, Image.SCALE_SMOOTH);
        ImageIcon iconLogo = new ImageIcon(img);
        JLabel labelIcon = new JLabel(iconLogo);

        JPanel panelNorth = new JPanel(new BorderLayout());
        panelNorth.add(labelIcon,BorderLayout.NORTH);

        panelNorth.setBackground(Color.LIGHT_GRAY);
        PanelServiceStatus panelStatus = new PanelServiceStatus(manager);
        panelNorth.add(panelStatus, BorderLayout.SOUTH);
        Dimension d = new Dimension(100,40);
        panelStatus.setPreferredSize(d);

        this.add(panelNorth,BorderLayout.NORTH);

        // Runs after the cards are added, so the init panel is shown and its init runs once before
        // the window becomes visible.
        showCard("init");
        this.setSize(500, 600);
        this.setVisible(true);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    @Override
    public void run() {
    }

    public void showCard(String card) {
        System.out.println("ShowCard:" + card);
        ((CardLayout)cards.getLayout()).show(cards, card);
        SetupPanel panel = panels.get(card);
        // For a name not in the map, CardLayout's show does nothing, and the null check skips
        // init.
        if (panel!=null) panel.init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }
}
