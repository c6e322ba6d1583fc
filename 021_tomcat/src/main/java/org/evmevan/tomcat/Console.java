/*
 * Builds a small Swing window that starts and stops an embedded Catalina server by passing "start"
 * or "stop" to BootstrapService.main. Components are held in static fields and created lazily by
 * getter methods. The no-argument constructor reaches those getters through setContentPane, then
 * wires both buttons to one listener. main first probes an optional port and opens the window and
 * starts the server only when nothing answers there. It can then launch a browser on a path named
 * by a system property.
 */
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
    /**
     * main and its window listener read the button fields directly, so they are set only once the
     * no-argument constructor has run initialize.
     */
    private static JButton ivjStartButton = null;
    private static JButton ivjStopButton = null;
    private IvjEventHandler ivjEventHandler = new IvjEventHandler();
    private static JButton ivjJButton3 = null;
    private static Process fExplorer = null;
    private static JPanel ivjImagePanel = null;

    /**
     * Routes both buttons by comparing the event source with the getters, which return the same
     * cached instances after their first call.
     */
    class IvjEventHandler implements java.awt.event.ActionListener 
    {
        public void actionPerformed(java.awt.event.ActionEvent e) 
        {
            if (e.getSource() == Console.this.getStartButton()) 
                startButtonPressed();
            if (e.getSource() == Console.this.getStopButton()) 
                stopButtonPressed();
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
        // Builds no components and adds no listeners, unlike the no-argument constructor, so the
        // static button fields stay null unless another path creates them.
        super(title);
    }

    private void startButtonPressed() 
    {
        // If startServer throws, the exception is printed and both buttons keep their previous
        // enabled states.
        try 
        {
            startServer();
            ivjStartButton.setEnabled(false);
            ivjStopButton.setEnabled(true);
        } 
        catch (Throwable ivjExc) 
        {
            handleException(ivjExc);
        }
    }

    private void stopButtonPressed() {
        try {
            stopServer();
            ivjStartButton.setEnabled(true);
            ivjStopButton.setEnabled(false);
        } catch (Throwable ivjExc) {
            handleException(ivjExc);
        }
    }

    private javax.swing.JButton getStartButton() {
        if (ivjStartButton == null) {
            try {
                ivjStartButton = new javax.swing.JButton();
                ivjStartButton.setName("JButton1");
                ivjStartButton.setText("Start");
                // Absolute bounds are needed because the presentation pane has a null layout.
                ivjStartButton.setBounds(335, 77, 85, 25);
                ivjStartButton.setBackground(Color.white);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjStartButton;
    }

    private javax.swing.JButton getStopButton() {
        if (ivjStopButton == null) {
            try {
                ivjStopButton = new javax.swing.JButton();
                ivjStopButton.setName("JButton2");
                ivjStopButton.setText("Stop");
                ivjStopButton.setBounds(334, 113, 85, 25);
                ivjStopButton.setVisible(true);
                // Stop starts disabled and is enabled only after a start; the window-closed
                // handler in main reads this flag to decide whether to stop the server.
                ivjStopButton.setEnabled(false);
                ivjStopButton.setBackground(Color.white);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjStopButton;
    }

    private JPanel getJFrameContentPane() {
        if (ivjJFrameContentPane == null) {
            try {
                ivjJFrameContentPane = new javax.swing.JPanel();
                ivjJFrameContentPane.setName("JFrameContentPane");
                ivjJFrameContentPane.setLayout(new BorderLayout());
                // The field is already assigned at this point, so this call returns the same panel
                // instead of recursing.
                getJFrameContentPane().add(getpresentationPane(), "Center");
	            // The path is joined with a backslash, so a catalina.home of C:\tomcat gives
	            // C:\tomcat\tomcatforeclipse.png.
	            Image vImage = Toolkit.getDefaultToolkit().getImage(new File(getCatalinaHome() + "\\" + "tomcatforeclipse.png").getAbsolutePath());
	            ivjJFrameContentPane.createImage(vImage.getSource());
            	ivjJFrameContentPane.setBackground(Color.white);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJFrameContentPane;
    }

	private JPanel getImagePanel() 
	{
		if (ivjImagePanel == null) 
		{
			try 
			{
				ivjImagePanel = new javax.swing.JPanel();
				ivjImagePanel.setName("JPanel1");
				ivjImagePanel.setLayout(new GridLayout());
				ivjImagePanel.setBounds(19, 13, 304, 257);
				ivjImagePanel.setBackground(Color.white);
				// ConsoleFrame paints the picture centred inside this 304 by 257 area.
				ivjImagePanel.add(new ConsoleFrame());
			} 
			catch (Throwable ivjExc) 
			{
				handleException(ivjExc);
			}
		}
		return ivjImagePanel;
	}

    private JPanel getpresentationPane() {
        if (ivjpresentationPane == null) {
            try {
                ivjpresentationPane = new javax.swing.JPanel();
                ivjpresentationPane.setName("presentationPane");
                // With no layout manager, each child keeps the position and size given by its
                // setBounds call.
                ivjpresentationPane.setLayout(null);
                getpresentationPane().add(getStopButton(), getStopButton().getName());
                getpresentationPane().add(getStartButton(), getStartButton().getName());
                getpresentationPane().add(getImagePanel(), getImagePanel().getName());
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
        // By the time initialize calls this, getJFrameContentPane has already created both buttons
        // through the presentation pane, so these getters return existing instances.
        getStartButton().addActionListener(ivjEventHandler);
        getStopButton().addActionListener(ivjEventHandler);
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
            // Building the content pane here is what creates every component in the window.
            setContentPane(getJFrameContentPane());
            initConnections();
        } catch (Throwable ivjExc) {
            handleException(ivjExc);
        }
    }

    public static void startServer() 
    {
		String[] vArgv = new String[1];
		vArgv[0] = "start";
		// BootstrapService receives the same argument array a command line would give it.
		BootstrapService.main(vArgv);
	}

    public static void stopServer() 
    {
		String[] vArgv = new String[1];
		vArgv[0] = "stop";
		BootstrapService.main(vArgv);
		// The JVM ends after the stop command returns, so nothing after a stopServer call runs
		// unless the stop itself throws.
		System.exit(0);
    }

    public static void main(String[] args) 
    {
    	try 
    	{
    		// Set only when a server answers on the given port; without a port the console opens
    		// and starts the server.
    		boolean isAllReadyExist = false;
    		// All three settings are system properties, for example -Dport=8080 -Diexplorer=app.
    		String port = System.getProperty("port");
    		String iexplorer = System.getProperty("iexplorer");
    		String mozilla = System.getProperty("mozilla");
    		if (port != null && port.length() > 0) 
    		{
    			// a server already listening on the port means an instance is running
    			Socket s = null;
    			try 
    			{
    				// A non-numeric port or a refused connection falls into the catch below and
    				// counts as no running server.
    				int portValue = Integer.parseInt(port);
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
				Console console = new Console();
				console.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						// Closing the window while the server is started stops it, which also
						// exits; otherwise the process simply exits.
						if (ivjStopButton.isEnabled()) {
				               stopServer();
						} else {
					   		System.exit(0);
						}
					}
				});
				// main starts the server itself, so the start button is hidden and only stop is
				// offered.
				ivjStartButton.setVisible(false);
				console.setVisible(true);
				startServer();
				// Enabled only after startServer returns, so a start failure that reaches the
				// outer catch leaves stop disabled.
				ivjStopButton.setEnabled(true);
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
		// Falls back to the working directory when catalina.home is not set.
		return System.getProperty("catalina.home", System.getProperty("user.dir"));
	}
}
