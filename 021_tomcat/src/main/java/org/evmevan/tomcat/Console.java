package org.evmevan.tomcat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.catalina.startup.BootstrapService;

public class Console extends JFrame {
    private static JPanel ivjJFrameContentPane = null;
    private static JPanel ivjpresentationPane = null;
    private static JButton ivjJButton1 = null;
    private static JButton ivjJButton2 = null;
    private IvjEventHandler ivjEventHandler = new IvjEventHandler();
    private static JButton ivjJButton3 = null;
    private static Process fExplorer = null;
    private static JPanel ivjJPanel1 = null;

    class IvjEventHandler implements java.awt.event.ActionListener 
    {
        public void actionPerformed(java.awt.event.ActionEvent e) 
        {
            // One handler serves both buttons and dispatches on the event source.
            if (e.getSource() == Console.this.getJButton1()) 
                connEtoC1();
            if (e.getSource() == Console.this.getJButton2()) 
                connEtoC2();
        }
    }
    //-------------------------------------------------------------------
    // this.Console constructor
    //-------------------------------------------------------------------
    public Console() 
    {
        super();
        initialize();
    }
    //-------------------------------------------------------------------
    // this.Console constructor
    //-------------------------------------------------------------------
    public Console(String title) 
    {
        super(title);
    }

    private void connEtoC1() 
    {
        try 
        {
            jButton1_ActionEvents();
            // Only one of Start and Stop is enabled at a time, matching whether the server is
            // running.
            ivjJButton1.setEnabled(false);
            ivjJButton2.setEnabled(true);
        } 
        catch (Throwable ivjExc) 
        {
            handleException(ivjExc);
        }
    }

    private void connEtoC2() {
        try {
            jButton2_ActionEvents();
            ivjJButton1.setEnabled(true);
            ivjJButton2.setEnabled(false);
        } catch (Throwable ivjExc) {
            handleException(ivjExc);
        }
    }

    private javax.swing.JButton getJButton1() {
        if (ivjJButton1 == null) {
            try {
                ivjJButton1 = new javax.swing.JButton();
                ivjJButton1.setName("JButton1");
                ivjJButton1.setText("Start");
                ivjJButton1.setBounds(335, 77, 85, 25);
                ivjJButton1.setBackground(Color.white);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJButton1;
    }

    private javax.swing.JButton getJButton2() {
        if (ivjJButton2 == null) {
            try {
                ivjJButton2 = new javax.swing.JButton();
                ivjJButton2.setName("JButton2");
                ivjJButton2.setText("Stop");
                ivjJButton2.setBounds(334, 113, 85, 25);
                ivjJButton2.setVisible(true);
                ivjJButton2.setEnabled(false);
                ivjJButton2.setBackground(Color.white);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJButton2;
    }

    private JPanel getJFrameContentPane() {
        if (ivjJFrameContentPane == null) {
            try {
                ivjJFrameContentPane = new javax.swing.JPanel();
                ivjJFrameContentPane.setName("JFrameContentPane");
                ivjJFrameContentPane.setLayout(new BorderLayout());
                // The field is already assigned, so this nested call returns it instead of
                // recursing. The same holds in getpresentationPane.
                getJFrameContentPane().add(getpresentationPane(), "Center");
	            Image vImage = Toolkit.getDefaultToolkit().getImage(new File(getCatalinaHome() + "\\" + "tomcatforeclipse.png").getAbsolutePath());
	            ivjJFrameContentPane.createImage(vImage.getSource());
            	ivjJFrameContentPane.setBackground(Color.white);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJFrameContentPane;
    }

	private JPanel getJPanel1() 
	{
		if (ivjJPanel1 == null) 
		{
			try 
			{
				ivjJPanel1 = new javax.swing.JPanel();
				ivjJPanel1.setName("JPanel1");
				ivjJPanel1.setLayout(new GridLayout());
				ivjJPanel1.setBounds(19, 13, 304, 257);
				ivjJPanel1.setBackground(Color.white);
				ivjJPanel1.add(new ConsoleFrame());
			} 
			catch (Throwable ivjExc) 
			{
				handleException(ivjExc);
			}
		}
		return ivjJPanel1;
	}

    private JPanel getpresentationPane() {
        if (ivjpresentationPane == null) {
            try {
                ivjpresentationPane = new javax.swing.JPanel();
                ivjpresentationPane.setName("presentationPane");
                // With no layout manager, children keep the coordinates given by their setBounds
                // calls.
                ivjpresentationPane.setLayout(null);
                getpresentationPane().add(getJButton2(), getJButton2().getName());
                getpresentationPane().add(getJButton1(), getJButton1().getName());
                getpresentationPane().add(getJPanel1(), getJPanel1().getName());
            	ivjpresentationPane.setBackground(Color.white);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjpresentationPane;
    }

    /**
     * Prints the failure, as main does; the caller keeps whatever state it had reached.
     */
    private void handleException(Throwable exception) {
        exception.printStackTrace(System.out);
    }

    private void initConnections() throws Exception {
        getJButton1().addActionListener(ivjEventHandler);
        getJButton2().addActionListener(ivjEventHandler);
    }

    private void initialize() {
        try {
            Image vIcone = Toolkit.getDefaultToolkit().getImage(new File(getCatalinaHome() + "\\" + "tomcatforeclipse.ico").getAbsolutePath());
            setIconImage(vIcone);
            setName("presentation");
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setSize(460, 300);
            setVisible(true);
            setTitle("EvmeVan Tomcat For Eclipse");
            setBackground(Color.white);
            setContentPane(getJFrameContentPane());
            initConnections();
        } catch (Throwable ivjExc) {
            handleException(ivjExc);
        }
    }

    public static void jButton1_ActionEvents() 
    {
		String[] vArgv = new String[1];
		vArgv[0] = "start";
		BootstrapService.main(vArgv);
	}

    public static void jButton2_ActionEvents() 
    {
		String[] vArgv = new String[1];
		vArgv[0] = "stop";
		BootstrapService.main(vArgv);
		// Stopping always ends the JVM after the stop command returns.
		System.exit(0);
    }

    public static void main(String[] args) 
    {
    	try 
    	{
    		// Set only when a server answers on the given port; without a port the console opens
    		// and starts the server.
    		boolean isAllReadyExist = false;
    		String port = System.getProperty("port");
    		String iexplorer = System.getProperty("iexplorer");
    		String mozilla = System.getProperty("mozilla");
    		if (port != null && port.length() > 0) 
    		{
    			// a server already listening on the port means an instance is running
    			Socket s = null;
    			try 
    			{
    				int portValue = Integer.parseInt(port);
    				// A successful connection means another instance already owns the port. A
    				// non-numeric or out-of-range port throws here too and counts as no instance.
    				s = new Socket("127.0.0.1", portValue);	
    				s.close();
    				isAllReadyExist = true;
    			} 
    			catch (Exception e) 
    			{
    	    		isAllReadyExist = false;			
    			}
    		}
    		if (!isAllReadyExist) 
    		{
    			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				// The constructor fills the static button fields through initialize, so it must
				// run before they are read below.
				Console console = new Console();
				console.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						// DISPOSE_ON_CLOSE fires windowClosed. An enabled Stop means the server is
						// running and must be stopped, and that call also exits.
						if (ivjJButton2.isEnabled()) {
				               jButton2_ActionEvents();
						} else {
					   		System.exit(0);
						}
					}
				});
				// When launched from main the server starts at once, so Start is hidden and Stop
				// is enabled. Closing the window then stops the server.
				ivjJButton1.setVisible(false);
				console.setVisible(true);
				jButton1_ActionEvents();
				ivjJButton2.setEnabled(true);
    		}
    		if (iexplorer != null && port != null && port.length() > 0) 
    		{
    			Runtime.getRuntime().exec("explorer http://127.0.0.1:" + port + "/" + iexplorer + "/");
    		}
    		if (mozilla != null && port != null && port.length() > 0) 
    		{
    			Runtime.getRuntime().exec("mozilla http://127.0.0.1:" + port + "/" + mozilla + "/");
    		}
    	} 
    	catch (Exception exception) 
    	{
    		exception.printStackTrace(System.out);
    	}
    }

	public static String getCatalinaHome() 
	{
		// Falls back to the working directory when catalina.home is unset.
		return System.getProperty("catalina.home", System.getProperty("user.dir"));
	}
}
