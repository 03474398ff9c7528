/*
 * Builds the viewer window: an administration-panel button on top, a split of info and error text
 * areas, and a status label at the bottom. Producers call log from any thread, and log only
 * enqueues. The runner thread started at the end of the constructor schedules consume on the event
 * dispatch thread, which routes type 1 entries to the error pane and all others to the info pane.
 * Each pane is trimmed so its text stays near 10000 characters. A TrayManager built during
 * construction decides what closing the window does.
 */
package com.beldelia.server.viewer;

import com.beldelia.common.database.SRLogEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

/**
 * Main window with an info pane above an error pane. Every 500 ms a background thread has the
 * event dispatch thread drain queued entries into them.
 */
public class GUIMain extends JFrame implements Runnable, ActionListener, FrameBase {
	
	private static final long serialVersionUID = -6485524040272091516L;
	private JTextArea txtDebugger;
	private JTextArea txtError;
	private JPanel panel;
	private JButton buttonOpenBrowser;
	private ServerViewer manager;
	/**
	 * Other threads add entries to this queue, and only the event dispatch thread drains it, so
	 * it must be a concurrent queue.
	 */
	private ConcurrentLinkedQueue<SRLogEntry> logs = new ConcurrentLinkedQueue<SRLogEntry>();	
	private JLabel labelStatus;
	private JScrollPane scroll;
	private JScrollPane scrollError;
	
	/**
	 * Sets the look and feel before any component is created so they all use it. The runner thread
	 * starts last, after the frame and its text areas exist, because consume touches them.
	 */
	public GUIMain(ServerViewer manager) {
		super("BeldeLia Monitoring Server ");
        this.manager  = manager;
        System.out.println("Creating GUI");
        try {
            UIManager.setLookAndFeel(
                UIManager.getSystemLookAndFeelClassName());    
        } catch (Exception e) {
            System.out.println("GUI-Unable to set LookAndFeel");    
        }
        
		panel = new JPanel(new BorderLayout());
		creteComponents();

			
		setIconImage(Toolkit.getDefaultToolkit().getImage("www/images/tray.png"));
		// Built before the frame is shown; it logs through this frame's queue and installs the
		// close behavior.
		new TrayManager(this);
		add(panel,BorderLayout.CENTER);
		setVisible(true);
		setSize(700,500);
		Thread runner = new Thread(this);
		runner.setName("GUIMain");
		runner.start();
	}
	public ServerViewer getManager() {
		return manager;
	}
	private void creteComponents() {
		txtDebugger = new JTextArea("");		
		txtError = new JTextArea("");
        txtDebugger.setFont(txtDebugger.getFont().deriveFont((float) 12));
        txtError.setFont(txtError.getFont().deriveFont((float) 12));
        txtError.setForeground(Color.RED);
        
		scroll = new JScrollPane(txtDebugger, 
		   JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
		   JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
       
		scrollError = new JScrollPane(txtError, 
		   JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
		   JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
        ((DefaultCaret)txtDebugger.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        ((DefaultCaret)txtError.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,scroll,scrollError);
        // The top (info) pane receives 60 percent of any extra height when the split is resized.
        split.setResizeWeight(0.6d);
		JPanel panelTop = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;

		c.insets = new Insets(2,0,2,2);
		c.weightx = 1;
		buttonOpenBrowser = new JButton("Open Administration Panel");
		buttonOpenBrowser.addActionListener(this);
		addComponent(panelTop,c,buttonOpenBrowser,0,0);
		
		
		panelTop.setBorder(new EmptyBorder(0,0,10,0)); 

		panel.setBorder(new EmptyBorder(10,10,10,10));
		panel.add(panelTop,BorderLayout.NORTH);
		panel.add(split,BorderLayout.CENTER);
		labelStatus = new JLabel("Status");
		labelStatus.setBorder(new EmptyBorder(10,0,0,0)); 
		
		panel.add(labelStatus,BorderLayout.SOUTH);
		
		
	}


	/**
	 * c is shared across calls, so each call overwrites its grid position and right inset; columns
	 * beyond 4 get no right gap.
	 */
	private void addComponent(JPanel panel,GridBagConstraints c,Component comp,int x,int y) {
		c.gridx = x;
		c.gridy= y;
		if(x>4) c.insets.right = 0;
		else c.insets.right = 2;
		panel.add(comp,c);
	}
	
	
	
	/**
	 * Once the text passes 10000 characters, everything before character 8000 is dropped, e.g.
	 * 10040 characters shrink to the last 2040, which may begin mid-line. Each message is also
	 * echoed to standard output.
	 */
	private void print(String msg) {
		txtDebugger.append(msg+"\n");
		if(txtDebugger.getText().length()>10000) {
			txtDebugger.setText(txtDebugger.getText().substring(8000));
		}
		System.out.println(msg);
	}
	/**
	 * Same trimming as print, but echoes to standard error; always returns true so openBrowser can
	 * return its result directly.
	 */
	private boolean error(String msg) {

		txtError.append(msg+"\n");
		if(txtError.getText().length()>10000) {
			txtError.setText(txtError.getText().substring(8000));
		}
		System.err.println(msg);
		return true;
	}
	
	
	/**
	 * Only queues the entry. The text areas are updated later on the event dispatch thread.
	 */
	@Override
	public void log(SRLogEntry log) {
		logs.add(log);
	}
	@Override
	public void status(String text, boolean success) {
		if(success) {
	   		labelStatus.setForeground(new Color( 0, 144, 0 ));
		} else {
	    	labelStatus.setForeground(Color.RED);
		}
		labelStatus.setText(text);
	}
	

	
	/**
	 * Opens the local administration page in the default browser. Without desktop support the
	 * message goes to the error pane; a failed browse only prints a stack trace and still returns
	 * true.
	 */
	private boolean openBrowser() {
		String address = "http://localhost:"+8100;
		
        if(!Desktop.isDesktopSupported()){
        	return error("Desktop is not supported");
        }
        
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.browse(new URL(address).toURI());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == buttonOpenBrowser) {
			openBrowser();
		}
	}
	
	/**
	 * Runs on the event dispatch thread and polls until the queue is empty, so entries added
	 * before the emptiness check are handled in the same pass. Afterwards each pane's caret jumps
	 * to the end, scrolling to the newest line, unless that pane has focus, so a user reading or
	 * selecting text is not moved.
	 */
	private void consume() {
		while(!logs.isEmpty()) {
			SRLogEntry log = logs.poll();
			if(log.type == 1) {
				error(log.message);
			} else {
				print(log.message);
			}
		}
		if(!txtDebugger.hasFocus()) txtDebugger.setCaretPosition( txtDebugger.getDocument().getLength());
		if(!txtError.hasFocus()) txtError.setCaretPosition( txtError.getDocument().getLength());
	}
	
	
	@Override
	public void run() {
		// Drains once immediately, then every 500 ms; the loop has no exit, so this thread lives
		// until the process ends.
		SwingUtilities.invokeLater(this::consume);
		while(true) {
			GUI.sleep(500);
			SwingUtilities.invokeLater(this::consume);
			repaint();
		}
	}
	
	
}
