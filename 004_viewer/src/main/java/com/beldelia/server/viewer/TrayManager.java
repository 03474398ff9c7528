/*
 * Adds the viewer window to the system tray with Open and Exit entries. With a tray, closing the
 * window hides it and pauses the viewer's polling, while Open or the icon's action shows it and
 * resumes polling. If the tray is unsupported or the icon cannot be added, closing the window
 * exits the program.
 */
package com.beldelia.server.viewer;

import com.beldelia.common.database.SRLogEntry;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class TrayManager {
	
	private JFrame frame;
	private TrayIcon trayIcon;
	private SystemTray tray;
	private boolean traySupported = true;
	private GUIMain gui;
	private ServerViewer manager;
	
	public TrayManager(GUIMain gui) {
		this.gui = gui;
		this.manager = gui.getManager();
		this.frame = gui;
		traySupported  = SystemTray.isSupported();
		if(!traySupported) {
			log("SystemTray is not supported");
			setDefaultExit(traySupported);
			return;
		}

		tray = SystemTray.getSystemTray();
		
		Image image = Toolkit.getDefaultToolkit().getImage("www/images/tray.png");
		
		final ActionListener exitListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.out.println("Exiting....");
				// Ends the JVM, which also stops the viewer and GUIMain threads, whose loops never
				// return.
				System.exit(0);
			}
		};
				
		PopupMenu popup = new PopupMenu();
		MenuItem defaultItem = new MenuItem("Exit");
		defaultItem.addActionListener(exitListener);
		MenuItem openItem = new MenuItem("Open");
		openItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				show();
			}
		});    
		
		popup.add(openItem);
		popup.add(defaultItem);

		trayIcon = new TrayIcon(image, "BeldeLia Server", popup);
		trayIcon.setImageAutoSize(true);
		// The icon's own action event opens the window just like the Open entry.
		trayIcon.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				show();
			}
		});
		
	    
	    try {
			tray.add(trayIcon);
			log("GUI-added to SystemTray");
		} catch (Exception e) {
			// Without the icon there is no way back to a hidden window, so it is treated as no tray.
			log("GUI-unable to add to tray");
			traySupported = false;
		}
		
		setDefaultExit(traySupported);
			
	}
	
	private void setDefaultExit(boolean traySupported) {
		// Without a tray a hidden window could not be opened again, so closing exits.
		if(!traySupported) frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
	            @Override
	            public void windowClosing(WindowEvent e) {
	            	// traySupported here is the parameter captured when the listener was
	            	// registered, not the field.
	            	if(!traySupported) return;
	                hide();
	            }
	        });
	}

	
	/**
	 * Goes to gui directly because this runs inside GUIMain's constructor, before GUI.frame is
	 * assigned. The entry is type 0 with time 0, so it lands in the info pane.
	 */
	private void log(String message) {
		SRLogEntry log = new SRLogEntry((byte)0,0,message);
		gui.log(log);
	}
	 
	/**
	 * Resumes polling before showing; NORMAL restores the window if it was minimized.
	 */
	private void show() {
		manager.read(true);
		frame.setVisible(true);
		frame.setExtendedState(JFrame.NORMAL);
		log("Viewer is visible");
	}
	private void hide() {
		frame.setVisible(false);
		log("Viewer is hidden");
		// Stops database polling while hidden; the viewer thread keeps looping and its GC timer
		// still runs.
		manager.read(false);
	}
	
}
