/*
 * Static front for the single viewer window: init decides once whether a window exists, and log
 * and status then route to it or, when headless, print to standard output or do nothing.
 */
package com.beldelia.server.viewer;

import com.beldelia.common.database.SRLogEntry;

import java.awt.GraphicsEnvironment;

public class GUI {
	public static boolean available = false;
	public static ServerViewer manager;
	public static FrameBase frame;
	
	public static boolean init(ServerViewer manager) {
		GUI.manager = manager;
		available = GraphicsEnvironment.isHeadless() == false;  
        if (!available) {
			System.out.println("GUI is not available");
			return false;
		} 
        frame = new GUIMain(manager);
        return true;
	}
	public static void log(SRLogEntry log) {
        if (!available) System.out.println(log.message);
        else frame.log(log);
	}
	/**
	 * Returns success unchanged so callers can end with return GUI.status(...).
	 */
	public static boolean status(String text,boolean success) {
		if (available) frame.status(text,success);
		return success;
	}
	/**
	 * Returns false if the pause was interrupted, true after the full pause.
	 */
	public static boolean sleep(long amount) {
		try {
			Thread.sleep(amount);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
