package org.apache.catalina.startup;

import com.seltavio.common.application.Application;
import com.seltavio.common.application.ApplicationState;
import com.seltavio.common.application.ApplicationStateEnum;
import com.seltavio.common.application.ApplicationUtils;
import com.seltavio.common.log4j.Log4JSystemLog;
import com.seltavio.common.log4j.LoggingUtils;
import com.seltavio.common.util.IOUtils;
import com.seltavio.common.util.ISystemLog;
import com.seltavio.mailexpress.common.IMailExpressServer;
import com.seltavio.mailexpress.common.MailExpressServerInstance;
import com.seltavio.mailexpress.common.NetworkUtils;
import com.seltavio.mailexpress.common.ServerXMLConfiguration;
import com.seltavio.mailexpress.server.persistence.PersistentStorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.catalina.security.SecurityClassLoad;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Bootstrap loader for MailExpressServer.
 *
 */
public final class MailExpressServer extends Application implements IMailExpressServer
{
	/**
	 * A missing bundle or key throws MissingResourceException during class initialization, so the
	 * class cannot be used at all.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("org.apache.catalina.startup.MailExpressServer");
	public static final String APPLICATION_NAME_EXTERNAL = resourceBundle.getString("ApplicationNameExternal");	

	/**
	 * The ordinal of each constant is the process exit status (SUCCESS is 0,
	 * FAILED_EXTERNAL_INITIALIZATION is 1, and so on), so reordering or inserting constants
	 * changes the values that scripts and the service wrapper see.
	 */
	public enum ExitCode
	{
		SUCCESS,
		FAILED_EXTERNAL_INITIALIZATION,
		FAILED_CONSTRUCTOR,
		FAILED_INITIALIZATION,
		IO_ERROR,
		GENERAL_ERROR
	}

	private static final String APPLICATION_NAME_INTERNAL = resourceBundle.getString("ApplicationNameInternal");	

	private static final Logger LOGGER = org.apache.log4j.Logger.getLogger(MailExpressServer.class);
	private static final String CONFIGURATION_DIRECTORY_NAME = "conf";
	private static final String LOG_DIRECTORY_NAME = "logs";
	private static final String LOG_CONFIG_FILENAME = "MailExpressServerLogConfig.xml";
	private static final String LOG_CONFIG_TEMPLATE = "org/apache/catalina/startup/MailExpressServerLogConfig.xml";
	private static final String VERSION_FILENAME = "VERSION.txt";
	private static final String WEBAPP_PRESENCE_CHECK_DIR = "webapps/ROOT/WEB-INF";

	ClassLoader commonLoader = null;
	ClassLoader catalinaLoader = null;
	ClassLoader sharedLoader = null;

	// Daemon object used by main.
	private static MailExpressServer daemon = null;
	private static Object daemonLock = new Object();
	private Object catalinaDaemon = null;
	private int exitCode = ExitCode.SUCCESS.ordinal();
	private ISystemLog systemLog = null;

	public MailExpressServer()
	{
		// The instance is published globally before init(), so other code can reach it while it is
		// still UNINITIALIZED.
		MailExpressServerInstance.setInstance(this);
		setApplicationState(ApplicationStateEnum.UNINITIALIZED);
	}

	// Returns the exit code of the application.
	public int getExitCode()
	{
		return exitCode;
	}

	public static String getCatalinaHome()
	{
		// Falls back to the working directory when catalina.home is unset. catalina.base in turn
		// falls back to the home.
		return System.getProperty("catalina.home", System.getProperty("user.dir"));
	}

	public static String getCatalinaBase()
	{
		return System.getProperty("catalina.base", getCatalinaHome());
	}

	public void setCatalinaHome(String s)
	{
		System.setProperty("catalina.home", s);
	}

	public void setCatalinaBase(String s)
	{
		System.setProperty("catalina.base", s);
	}

	public ISystemLog getSystemLog()
	{
		return systemLog;
	}

	private static final String SYSPROP_JAVA_ENDORSED_DIRS = "java.endorsed.dirs";
	private static final String SYSPROP_JAVA_IO_TMPDIR = "java.io.tmpdir";

	/**
	 * Perform initialization that is external to full initialization of the application. This must be called prior to attempting
	 * full initialization since full initialization depends on this state.
	 * <p>
	 * This initialization includes:
	 * 
	 * <UL>
	 * <LI>System properties resolution
	 * <LI>Logging initialization if not done so
	 * </UL>
	 * 
	 * @return <code>true</code> if the initialization was successful, <code>false</code> if not. If a failure occurs, any
	 *         outputs will be sent to the console.
	 */
	public static boolean performExternalInitialization()
	{
		// Initialize basic logging to allow external log initialization to succeed
		LoggingUtils.addRootConsoleAppender();

		try
		{
			initializeProperties();
		}
		catch (IOException pIOE)
		{
			LOGGER.error("Failed to initialize properties.", pIOE); //$NON-NLS-1$
			return false;
		}

		if (!initializeLogger())
		{
			return false;
		}

		// Clean up basic logging, full logging now provided
		LoggingUtils.removeRootConsoleAppender();

		return true;
	}

	/**
	 * Initialize daemon. (internal use, called from bootstrapping code; pre-load.)
	 */
	public void init() throws Exception
	{
		LOGGER.debug(APPLICATION_NAME_EXTERNAL + " initializing"); //$NON-NLS-1$
		getApplicationState().setState(ApplicationStateEnum.INITIALIZING);

		// Log the environment
		ApplicationUtils.dumpSystemProperties();

		// Set application strings
		setApplicationNameInternal(APPLICATION_NAME_INTERNAL);
		setApplicationNameExternal(APPLICATION_NAME_EXTERNAL);

		// Set version
		setVersionNumber(ApplicationUtils.initializeVersionNumber(resourceBundle.getString("DefaultVersionNumber"),
				VERSION_FILENAME,
				LoggerFactory.getLogger(MailExpressServer.class)));

		// Set folders
		setConfigurationDirectory(new File(CONFIGURATION_DIRECTORY_NAME));

		// Logging system log
		systemLog = new Log4JSystemLog(true, getApplicationNameExternal(), getVersionNumber());

		// Set the class loader for the thread and load the Catalina class
		initClassLoaders();
		// The context loader must be catalinaLoader before the security class load and the
		// Catalina lookup, so that classes resolved through the thread context come from the
		// server repositories.
		Thread.currentThread().setContextClassLoader(catalinaLoader);

		// Execute security class load
		SecurityClassLoad.securityClassLoad(catalinaLoader);

		// Runs after the class loaders exist but before Catalina is created. An
		// IllegalStateException here leaves the state at INITIALIZING and catalinaDaemon null.
		verifyOperationalEnvironment();

		// Load bootstrap class
		LOGGER.debug("Loading startup class"); //$NON-NLS-1$
		Class<?> _startupClass = catalinaLoader.loadClass("org.apache.catalina.startup.Catalina");
		Object _startupInstance = _startupClass.newInstance();

		// Set the shared extensions class loader and set it in the bootstrap instance
		LOGGER.debug("Setting startup class properties"); //$NON-NLS-1$
		String _methodName = "setParentClassLoader";
		Class<?>[] _paramTypes = new Class[1];
		_paramTypes[0] = Class.forName("java.lang.ClassLoader");
		Object[] _paramValues = new Object[1];
		_paramValues[0] = sharedLoader;
		// Catalina is loaded through catalinaLoader, so the parameter type must be
		// java.lang.ClassLoader as seen by that loader. The shared loader becomes the parent for
		// web applications.
		Method _method = _startupInstance.getClass().getMethod(_methodName, _paramTypes);
		_method.invoke(_startupInstance, _paramValues);

		// Save the loaded bootstrap instance
		catalinaDaemon = _startupInstance;

		getApplicationState().setState(ApplicationStateEnum.INITIALIZED);
		LOGGER.debug(APPLICATION_NAME_EXTERNAL + " initialized"); //$NON-NLS-1$
	}

	/**
	 * Load daemon. (internal use)
	 * 
	 * @param pArguments Arguments to be passed to the loadable class
	 */
	public void load(final String[] pArguments) throws Exception
	{
		// Call the load() method
		String _methodName = "load";
		Class<?>[] _paramTypes;
		Object[] _param;
		// Null parameter types select the no-argument load(). Otherwise load(String[]) is looked
		// up, so the target must declare that exact overload.
		if ((pArguments == null) || (pArguments.length == 0))
		{
			_paramTypes = null;
			_param = null;
		}
		else
		{
			_paramTypes = new Class[1];
			_paramTypes[0] = pArguments.getClass();
			_param = new Object[1];
			_param[0] = pArguments;
		}
		Method _method = catalinaDaemon.getClass().getMethod(_methodName, _paramTypes);
		LOGGER.debug("Calling startup class " + _method); //$NON-NLS-1$
		_method.invoke(catalinaDaemon, _param);
	}

	/**
	 * Initialize daemon. (external use, called by JAR)
	 * 
	 * @param pArguments Arguments to be passed to the loadable class
	 */
	public void init(final String[] pArguments) throws Exception
	{
		init();
		load(pArguments);
	}

	/**
	 * Start the Catalina daemon. (internal use)
	 */
	public void start() throws Exception
	{
		// A failure anywhere below leaves GENERAL_ERROR as the exit code. SUCCESS is set only
		// after the reflected start returns.
		exitCode = ExitCode.GENERAL_ERROR.ordinal();
		// start() may be called without init(). In that case it initializes first, but load() is
		// not run here.
		if (null == catalinaDaemon)
		{
			init();
		}

		LOGGER.debug(APPLICATION_NAME_EXTERNAL + " starting."); //$NON-NLS-1$
		setApplicationState(ApplicationStateEnum.STARTING);

		// Start the Catalina daemon
		Method _method = catalinaDaemon.getClass().getMethod("start", (Class[]) null);
		_method.invoke(catalinaDaemon, (Object[]) null);

		LOGGER.info(APPLICATION_NAME_EXTERNAL + " Version: " + getVersionNumber() + " started.");

		setApplicationState(ApplicationStateEnum.STARTED);

		exitCode = ExitCode.SUCCESS.ordinal();
	}

	/**
	 * Stop the Catalina Daemon.
	 */
	public void stop() throws Exception
	{
		ApplicationState _applicationState = getApplicationState();
		synchronized (_applicationState)
		{
			// The check and the STOPPING transition happen under the same lock, so only one caller
			// proceeds and later calls return at once. If the reflected stop throws, the state
			// stays STOPPING and exitCode stays GENERAL_ERROR, so every further stop attempt is
			// ignored.
			if ((_applicationState.getState() == ApplicationStateEnum.STOPPING) || (_applicationState.getState() == ApplicationStateEnum.STOPPED))
			{
				LOGGER.debug("Shutdown called while shutdown already in progress..."); //$NON-NLS-1$
				return;
			}
			_applicationState.setState(ApplicationStateEnum.STOPPING);
		}

		LOGGER.debug(APPLICATION_NAME_EXTERNAL + " stopping."); //$NON-NLS-1$
		// GENERAL_ERROR is held until the reflected call returns, so an exception leaves a failure
		// code behind.
		exitCode = ExitCode.GENERAL_ERROR.ordinal();
		Method _method = catalinaDaemon.getClass().getMethod("stop", (Class[]) null);
		_method.invoke(catalinaDaemon, (Object[]) null);
		exitCode = ExitCode.SUCCESS.ordinal();
		_applicationState.setState(ApplicationStateEnum.STOPPED);
		LOGGER.info(APPLICATION_NAME_EXTERNAL + " stopped.");
	}

	@Override
	public void restart()
	{
		// Verify that we are running from the Java Service Wrapper
		if (WrapperManager.isLaunchedAsService())
		{
			LOGGER.info("Restarting server from Java Service Wrapper.");

			// Launch a new thread so that we do not hold up servicing the current request.
			new Thread("MailExpress:restartingService")
			{
				@Override
				public void run()
				{
					WrapperManager.restart();
				}
			}.start();
		}
		else
		{
			LOGGER.warn("Server restart not supported when not running as a service. See <install directory>\\Mail Express\\bin."); //$NON-NLS-1$
		}
	}

	@Override
	public boolean checkConnector(final String pAddress, final int pPort)
	{
		String _methodName = null;
		Class<?>[] _paramTypes = null;
		Object[] _paramValues = null;

		Method _methodGetServer = null;
		Object _server = null;

		Method _methodFindServices = null;
		Object[] _services = null;

		Method _methodFindConnectors = null;
		Object[] _connectors = null;

		Method _methodGetAttribute = null;

		try
		{
			// Get the catalina.Server object
			_methodName = "getServer";
			_paramTypes = null;
			_paramValues = null;
			_methodGetServer = catalinaDaemon.getClass().getMethod(_methodName, _paramTypes);
			_server = _methodGetServer.invoke(catalinaDaemon, _paramValues);

			// Get the catalina.Server.Service
			_methodName = "findServices";
			_paramTypes = null;
			_paramValues = null;
			_methodFindServices = _server.getClass().getMethod(_methodName, _paramTypes);
			_services = (Object[]) _methodFindServices.invoke(_server, _paramValues);

			// Get the catalina.Server.Service.Connector
			_methodName = "findConnectors";
			_paramTypes = null;
			_paramValues = null;
			// Only the first service is inspected. If there are no services, the index throws, the
			// exception is caught, and the result is false.
			_methodFindConnectors = _services[0].getClass().getMethod(_methodName, _paramTypes);
			_connectors = (Object[]) _methodFindConnectors.invoke(_services[0], _paramValues);

			// Check the bindings of the connectors
			for (Object _conn : _connectors)
			{
				_methodName = "getAttribute";
				_paramTypes = new Class[]{String.class};
				_methodGetAttribute = _conn.getClass().getMethod(_methodName, _paramTypes);
				Object _address = _methodGetAttribute.invoke(_conn, "address");
				Object _port = _methodGetAttribute.invoke(_conn, "port");
				// Loopback addresses are compared by host name, others by IP address
				String _hostAddress = null;
				// A connector with no address attribute never matches. Loopback addresses compare
				// by host name, so the caller must pass a name such as "localhost" for those.
				// Other addresses compare by the literal IP string.
				if (_address == null)
					_hostAddress = null;
				else if (((InetAddress) _address).isLoopbackAddress())
					_hostAddress = ((InetAddress) _address).getHostName();
				else
					_hostAddress = ((InetAddress) _address).getHostAddress();

				if ((_hostAddress != null) && _hostAddress.equals(pAddress) && ((Integer) _port).intValue() == pPort)
				{
					_methodName = "getState";
					_paramTypes = null;
					_paramValues = null;
					Method _methodGetState = _conn.getClass().getMethod(_methodName, _paramTypes);
					Object _state = _methodGetState.invoke(_conn, _paramValues);
					// A connector matches only if it is in the STARTED state. A matching address
					// and port alone return false.
					if ("STARTED".equals(_state.toString()))
					{
						return true;
					}
				}
			}
		}
		catch (Exception pE)
		{
			LOGGER.error(String.format("MailExpressServer.checkConnector() %s:%s", pAddress, pPort), pE);
		}
		return false;
	}

	/**
	 * Stop the standalone server.
	 */
	public void stopServer() throws Exception
	{
		ApplicationState _applicationState = getApplicationState();
		synchronized (_applicationState)
		{
			if ((_applicationState.getState() == ApplicationStateEnum.STOPPING) || (_applicationState.getState() == ApplicationStateEnum.STOPPED))
			{
				LOGGER.debug("Shutdown called while shutdown already in progress..."); //$NON-NLS-1$
				return;
			}
			_applicationState.setState(ApplicationStateEnum.STOPPING);
		}

		LOGGER.debug(APPLICATION_NAME_EXTERNAL + " stopping."); //$NON-NLS-1$
		exitCode = ExitCode.GENERAL_ERROR.ordinal();
		Method _method = catalinaDaemon.getClass().getMethod("stopServer", (Class[]) null);
		_method.invoke(catalinaDaemon, (Object[]) null);
		exitCode = ExitCode.SUCCESS.ordinal();
		_applicationState.setState(ApplicationStateEnum.STOPPED);
		LOGGER.info(APPLICATION_NAME_EXTERNAL + " stopped.");
	}

	/**
	 * Stop the standalone server.
	 */
	public void stopServer(final String[] pArguments) throws Exception
	{
		ApplicationState _applicationState = getApplicationState();
		synchronized (_applicationState)
		{
			if ((_applicationState.getState() == ApplicationStateEnum.STOPPING) || (_applicationState.getState() == ApplicationStateEnum.STOPPED))
			{
				LOGGER.debug("Shutdown called while shutdown already in progress..."); //$NON-NLS-1$
				return;
			}
			_applicationState.setState(ApplicationStateEnum.STOPPING);
		}

		LOGGER.debug(APPLICATION_NAME_EXTERNAL + " stopping."); //$NON-NLS-1$
		exitCode = ExitCode.GENERAL_ERROR.ordinal();

		// Call the stopServer() method
		String _methodName = "stopServer";
		Class<?>[] _paramTypes;
		Object[] _param;
		if ((pArguments == null) || (pArguments.length == 0))
		{
			_paramTypes = null;
			_param = null;
		}
		else
		{
			_paramTypes = new Class[1];
			_paramTypes[0] = pArguments.getClass();
			_param = new Object[1];
			_param[0] = pArguments;
		}
		Method _method = catalinaDaemon.getClass().getMethod(_methodName, _paramTypes);
		_method.invoke(catalinaDaemon, _param);

		exitCode = ExitCode.SUCCESS.ordinal();
		_applicationState.setState(ApplicationStateEnum.STOPPED);
		LOGGER.info(APPLICATION_NAME_EXTERNAL + " stopped.");
	}

	/**
	 * Set the await flag.
	 */
	public void setAwait(final boolean await) throws Exception
	{
		Class<?>[] _paramTypes = new Class[1];

		// Boolean.TYPE matches a primitive boolean parameter. Boolean.class would not find
		// setAwait(boolean).
		_paramTypes[0] = Boolean.TYPE;
		Object[] _paramValues = new Object[1];
		_paramValues[0] = Boolean.valueOf(await);
		Method _method = catalinaDaemon.getClass().getMethod("setAwait", _paramTypes); //$NON-NLS-1$
		_method.invoke(catalinaDaemon, _paramValues);
	}

	public boolean getAwait() throws Exception
	{
		Class<?>[] _paramTypes = new Class[0];
		Object[] _paramValues = new Object[0];
		Method _method = catalinaDaemon.getClass().getMethod("getAwait", _paramTypes); //$NON-NLS-1$
		Boolean _b = (Boolean) _method.invoke(catalinaDaemon, _paramValues);
		return _b.booleanValue();
	}

	/**
	 * Main method and entry point for the Server.
	 * 
	 * @param pArgs Command line arguments that have been passed to the application.
	 */
	public static void main(final String[] pArgs)
	{
		ExitCode _exitCode = ExitCode.FAILED_EXTERNAL_INITIALIZATION;
		// doMain turns "startd" into "start" in the array, so the command is read first
		boolean _startd = (pArgs.length > 0) && "startd".equals(pArgs[pArgs.length - 1]); //$NON-NLS-1$

		try
		{
			// If external initialization fails, doMain never runs and the status is
			// FAILED_EXTERNAL_INITIALIZATION.
			if (performExternalInitialization())
			{
				_exitCode = doMain(pArgs);
			}
		}
		finally
		{
			// Output is flushed before System.exit, which ends the JVM without waiting for
			// buffered console output.
			System.out.flush();
			System.err.flush();
		}

		// the server that startd started keeps running in this JVM, for the service wrapper
		if (_startd && (_exitCode == ExitCode.SUCCESS))
		{
			return;
		}
		LOGGER.debug("Exiting with code: " + _exitCode); //$NON-NLS-1$
		System.exit(_exitCode.ordinal());
	}

	/**
	 * Main method for MailExpressServer. Creates and initializes the daemon and runs the given command.
	 * 
	 * @param pArgs Command line arguments
	 * @return Exit code to use when exiting the application
	 */
	private static ExitCode doMain(final String[] pArgs)
	{
		ExitCode _exitCode = ExitCode.SUCCESS;

		LOGGER.info("========== " + APPLICATION_NAME_EXTERNAL + " ==========");

		synchronized (daemonLock)
		{
			if (daemon == null)
			{
				// Don't set daemon until init() has completed
				MailExpressServer _bootstrap;
				try
				{
					// _exitCode is advanced before each step so that a throw returns the code of
					// the step that failed. daemon stays null unless init() completes.
					_exitCode = ExitCode.FAILED_CONSTRUCTOR;
					_bootstrap = new MailExpressServer();
					_exitCode = ExitCode.FAILED_INITIALIZATION;
					_bootstrap.init();
					_exitCode = ExitCode.SUCCESS;
				}
				catch (Throwable pExc)
				{
					handleThrowable(pExc);
					LOGGER.error("Failed to create " + APPLICATION_NAME_EXTERNAL, pExc); //$NON-NLS-1$
					return _exitCode;
				}
				daemon = _bootstrap;
			}
		}

		try
		{
			String _command = START_LITERAL;
			if (pArgs.length > 0)
			{
				// The command is always the last argument. For example, "-config x.xml start" runs
				// "start" with all three arguments passed to load().
				_command = pArgs[pArgs.length - 1];
			}

			if ("startd".equals(_command)) //$NON-NLS-1$
			{
				// This overwrites the caller's array in place, so load() receives "start" rather
				// than "startd".
				pArgs[pArgs.length - 1] = START_LITERAL;
				daemon.load(pArgs);
				daemon.start();
			}
			else if ("stopd".equals(_command)) //$NON-NLS-1$
			{
				pArgs[pArgs.length - 1] = "stop"; //$NON-NLS-1$
				daemon.stop();
			}
			else if (START_LITERAL.equals(_command))
			{
				// In "start" mode the daemon waits after starting. "startd" skips setAwait so
				// control returns to the service wrapper.
				daemon.setAwait(true);
				daemon.load(pArgs);
				daemon.start();
			}
			else if ("stop".equals(_command)) //$NON-NLS-1$
			{
				daemon.stopServer(pArgs);
			}
			else if ("configtest".equals(_command))//$NON-NLS-1$
			{
				daemon.load(pArgs);
				// configtest only loads the configuration. It reports success when a server object
				// was created, and nothing is started.
				if (null == daemon.getServer())
				{
					_exitCode = ExitCode.FAILED_INITIALIZATION;
				}
				else
				{
					_exitCode = ExitCode.SUCCESS;
				}
			}
			else
			{
				LOGGER.warn("Bootstrap: command \"" + _command + "\" does not exist."); //$NON-NLS-1$
			}
		}
		catch (Throwable pExc)
		{
			// A reflected call's own exception is logged, and GENERAL_ERROR returned, in its place.
			if (pExc instanceof InvocationTargetException && pExc.getCause() != null)
			{
				pExc = pExc.getCause();
			}

			handleThrowable(pExc);
			LOGGER.error("Failed to create " + APPLICATION_NAME_EXTERNAL, pExc); //$NON-NLS-1$
			_exitCode = ExitCode.GENERAL_ERROR;
		}

		return _exitCode;
	}

	private static final String START_LITERAL = "start";

	/**
	 * Initialize system properties.
	 * 
	 * @throws java.io.IOException if initialization of some system properties could not be performed.
	 */
	private static void initializeProperties() throws IOException
	{
		String _property;

		// The current directory of the application
		String _currentDirectory = new File(new File("").getAbsolutePath()).getCanonicalPath();

		_property = System.getProperty("catalina.home");
		// An empty value counts as unset. A relative value is resolved against the working
		// directory at startup.
		if ((_property == null) || _property.isEmpty())
		{
			System.setProperty("catalina.home", _currentDirectory);
		}
		else
		{
			System.setProperty("catalina.home", (new File(_property)).getAbsolutePath());// handles "..\" et al.
		}

		_property = System.getProperty("catalina.base");
		if ((_property == null) || _property.isEmpty())
		{
			System.setProperty("catalina.base", _currentDirectory);
		}
		else
		{
			System.setProperty("catalina.base", (new File(_property)).getAbsolutePath());// handles "..\" et al.
		}

		_property = System.getProperty(SYSPROP_JAVA_ENDORSED_DIRS);
		if ((_property == null) || _property.isEmpty())
		{
			File _f = new File(_currentDirectory, "endorsed");
			System.setProperty(SYSPROP_JAVA_ENDORSED_DIRS, _f.getAbsolutePath());
		}
		else
		{
			System.setProperty(SYSPROP_JAVA_ENDORSED_DIRS, (new File(_property)).getAbsolutePath());// handles "..\" et al.
		}

		_property = System.getProperty(SYSPROP_JAVA_IO_TMPDIR);
		if ((_property == null) || _property.isEmpty())
		{
			File _f = new File(_currentDirectory, "temp");
			System.setProperty(SYSPROP_JAVA_IO_TMPDIR, _f.getAbsolutePath());
		}
		else
		{
			System.setProperty(SYSPROP_JAVA_IO_TMPDIR, (new File(_property)).getAbsolutePath());// handles "..\" et al.
		}

		String _fmt = "Resolved %s of \"%s\"";
		LOGGER.info(String.format(_fmt, "catalina.home", System.getProperty("catalina.home")));
		LOGGER.info(String.format(_fmt, "catalina.base", System.getProperty("catalina.base")));
		LOGGER.info(String.format(_fmt, SYSPROP_JAVA_ENDORSED_DIRS, System.getProperty(SYSPROP_JAVA_ENDORSED_DIRS)));
		LOGGER.info(String.format(_fmt, SYSPROP_JAVA_IO_TMPDIR, System.getProperty(SYSPROP_JAVA_IO_TMPDIR)));
	}

	/**
	 * Initialize the logger. This initialization includes:
	 * 
	 * <UL>
	 * <LI>Creation of the logs directory if not already present (uses LOG_DIRECTORY_NAME as the name)
	 * <LI>Creation of the configuration directory if not already present (uses CONFIGURATION_DIRECTORY_NAME as the name)
	 * <LI>Creation of the logging configuration file from the shipped defaults if it does not already exist
	 * <LI>Initilizing the logging system
	 * <LI>Installing the SLF4J-bridge-handler
	 * </UL>
	 * 
	 * @return <code>true</code> if all logging initialization completed successfully, <code>false</code> if not
	 */
	private static boolean initializeLogger()
	{
		// The logs and conf directories are relative to the working directory, not to
		// catalina.base. mkdir creates only one level.
		File _logDirectory = new File(LOG_DIRECTORY_NAME);
		if (!_logDirectory.exists())
		{
			if (!_logDirectory.mkdir())
			{
				LOGGER.error(APPLICATION_NAME_EXTERNAL + " failed to create log directory: \"" + LOG_DIRECTORY_NAME + "\""); //$NON-NLS-1$
				return false;
			}
		}

		File _configDirectory = new File(CONFIGURATION_DIRECTORY_NAME);
		if (!_configDirectory.exists())
		{
			if (!_configDirectory.mkdir())
			{
				LOGGER.error(APPLICATION_NAME_EXTERNAL + " failed to create configuration directory: \"" + CONFIGURATION_DIRECTORY_NAME + "\""); //$NON-NLS-1$
				return false;
			}
		}

		File _logConfigFile = new File(_configDirectory, LOG_CONFIG_FILENAME);
		// An existing configuration file is never overwritten. The template is copied only when
		// the file is absent.
		if (!_logConfigFile.exists())
		{
			try
			{
				IOUtils.createTextFileFromResource(LOG_CONFIG_TEMPLATE, _logConfigFile);
			}
			catch (IOException pIOE)
			{
				LOGGER.error(APPLICATION_NAME_EXTERNAL + " failed to create log configuration file with error: " + pIOE.getLocalizedMessage()); //$NON-NLS-1$
				return false;
			}
		}

		try
		{
			LoggingUtils.initializeLogging(_logConfigFile.getAbsolutePath());
		}
		catch (final UnsatisfiedLinkError pULE)
		{
			LOGGER.error("Encountered linking error initializing logging. The most likely culprit is a missing NTEventLogAppender DLL file. Error: " + pULE.getMessage());
			return false;
		}
		// The bridge is installed only after the logging configuration is loaded, so
		// java.util.logging output is routed through that configuration.
		SLF4JBridgeHandler.install();

		return true;
	}

	/**
	 * Validates the persistent storage.
	 * 
	 * @return <code>true</code> if the persistent storage is in a valid state, <code>false</code> if not
	 */
	private boolean validatePersistentStorage()
	{
		LOGGER.info("Validating persistent storage."); //$NON-NLS-1$

		// If the webapp is not installed return success
		File _webappDirectory = new File(WEBAPP_PRESENCE_CHECK_DIR);
		// If the web application is not present, validation is skipped and reported as success.
		if (!_webappDirectory.exists())
		{
			LOGGER.info("The web application does not appear to be installed, skipping persistent storage validation."); //$NON-NLS-1$
			return true;
		}
		return PersistentStorageManager.isPersistentStorageValid(new File("webapps/ROOT/WEB-INF/classes/jdbc.properties"));
	}

	/**
	 * Initialize class loaders.
	 * 
	 * @throws Exception
	 */
	private void initClassLoaders() throws Exception
	{
		LOGGER.debug("initClassLoaders(): Begin"); //$NON-NLS-1$
		try
		{
			// If "common.loader" is undefined, createClassLoader returns the null parent, and this
			// class's own loader is used instead. Undefined "server" and "shared" entries fall
			// back to commonLoader.
			commonLoader = createClassLoader("common", null);
			if (commonLoader == null)
			{
				// no config file, default to this loader - we might be in a 'single' env.
				commonLoader = this.getClass().getClassLoader();
			}
			catalinaLoader = createClassLoader("server", commonLoader);
			sharedLoader = createClassLoader("shared", commonLoader);
		}
		catch (Throwable pExc)
		{
			handleThrowable(pExc);
			LOGGER.error("Class loader creation threw exception", pExc);
			throw new Exception(pExc);
		}
	}

	private ClassLoader createClassLoader(final String pName, final ClassLoader pParent) throws Exception
	{
		String _value = CatalinaProperties.getProperty(pName + ".loader");
		if ((_value == null) || _value.equals(""))
		{
			LOGGER.debug("No definitions present for class loader name: " + pName); //$NON-NLS-1$
			// When the property is absent, no new loader is built and no MBean is registered.
			return pParent;
		}
		_value = replace(_value);
		List<ClassLoaderFactory.Repository> _repositories = new ArrayList<ClassLoaderFactory.Repository>();
		// Parse the list
		StringTokenizer _tokenizer = new StringTokenizer(_value, ",");
		while (_tokenizer.hasMoreElements())
		{
			String _nextToken = _tokenizer.nextToken().trim();
			if (_nextToken.length() == 0)
			{
				continue;
			}
			// Local repository
			try
			{
				// Assume a URL
				new URL(_nextToken);
				_repositories.add(new ClassLoaderFactory.Repository(_nextToken, ClassLoaderFactory.RepositoryType.URL));
			}
			catch (MalformedURLException pExc)
			{
				// Not a URL: a JAR glob, a single JAR or a directory
				if (_nextToken.endsWith("*.jar"))
				{
					_nextToken = _nextToken.substring(0, _nextToken.length() - "*.jar".length());
					_repositories.add(new ClassLoaderFactory.Repository(_nextToken, ClassLoaderFactory.RepositoryType.GLOB));
				}
				else if (_nextToken.endsWith(".jar"))
				{
					_repositories.add(new ClassLoaderFactory.Repository(_nextToken, ClassLoaderFactory.RepositoryType.JAR));
				}
				else
				{
					_repositories.add(new ClassLoaderFactory.Repository(_nextToken, ClassLoaderFactory.RepositoryType.DIR));
				}
			}
		}
		ClassLoader _classLoader = ClassLoaderFactory.createClassLoader(_repositories, pParent);
		// Retrieve the MBean server
		MBeanServer _mBeanServer = null;
		// The first MBean server already created in this JVM is reused. The platform server is
		// used only when none exists.
		if (MBeanServerFactory.findMBeanServer(null).size() > 0)
		{
			_mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
		}
		else
		{
			_mBeanServer = ManagementFactory.getPlatformMBeanServer();
		}
		// Register the server class loader
		ObjectName _objectName = new ObjectName("Catalina:type=ServerClassLoader,name=" + pName);
		// JMX rejects a second registration under the same ObjectName, so each loader name can be
		// created only once per JVM. A second init() fails here.
		_mBeanServer.registerMBean(_classLoader, _objectName);
		return _classLoader;
	}

	/**
	 * Replaces ${property} placeholders with the corresponding property values. Unresolved placeholders are kept as they are.
	 */
	protected String replace(final String pStr)
	{
		String _result = pStr;
		int _posStart = pStr.indexOf("${");
		if (_posStart >= 0)
		{
			StringBuilder _builder = new StringBuilder();
			int _posEnd = -1;
			while (_posStart >= 0)
			{
				// Copies the literal text between the previous placeholder and this one. Starting
				// at -1 makes the first copy begin at index 0.
				_builder.append(pStr, _posEnd + 1, _posStart);
				_posEnd = pStr.indexOf('}', _posStart + 2);
				if (_posEnd < 0)
				{
					// With no closing brace, moving _posEnd back one makes the final append keep
					// everything from "${" onward as literal text. For example, "a${b" comes back
					// unchanged.
					_posEnd = _posStart - 1;
					break;
				}
				String _propName = pStr.substring(_posStart + 2, _posEnd);
				String _replacement;
				if (_propName.length() == 0)
				{
					_replacement = null;
				}
				else if ("catalina.home".equals(_propName))
				{
					_replacement = getCatalinaHome();
				}
				else if ("catalina.base".equals(_propName))
				{
					_replacement = getCatalinaBase();
				}
				else
				{
					_replacement = System.getProperty(_propName);
				}
				if (_replacement != null)
				{
					_builder.append(_replacement);
				}
				else
				{
					// Unresolved and empty placeholders are copied through as written. For
					// example, "${x}/lib" stays "${x}/lib" when property x is unset, while
					// "${catalina.home}/lib" becomes the home path followed by "/lib".
					_builder.append(pStr.substring(_posStart, _posEnd + 1));
				}
				_posStart = pStr.indexOf("${", _posEnd + 1);
			}
			_builder.append(pStr, _posEnd + 1, pStr.length());
			_result = _builder.toString();
		}
		return _result;
	}

	private Object getServer() throws Exception
	{
		String _methodName = "getServer";
		Method _method = catalinaDaemon.getClass().getMethod(_methodName);
		return _method.invoke(catalinaDaemon);
	}

	/**
	 * Handle any throwable.
	 * 
	 * @param pExc The throwable to handle
	 */
	private static void handleThrowable(final Throwable pExc)
	{
		// ThreadDeath and VirtualMachineError are always rethrown so that catch-all blocks never
		// swallow them. Any other throwable returns normally and is left to the caller to log.
		if (pExc instanceof ThreadDeath)
		{
			throw (ThreadDeath) pExc;
		}
		else if (pExc instanceof VirtualMachineError)
		{
			throw (VirtualMachineError) pExc;
		}
	}

	/**
	 * Verify that the operational environment is good for the application to run.
	 */
	private void verifyOperationalEnvironment()
	{
		// Checks run in order, storage first. The first failure throws IllegalStateException and
		// the later checks are skipped.
		if (!validatePersistentStorage())
		{
			throw new IllegalStateException("Persistent storage is not in a valid state."); //$NON-NLS-1$
		}

		if (NetworkUtils.resolveMACAddress() == null)
		{
			throw new IllegalStateException("Unable to resolve MAC address."); //$NON-NLS-1$
		}

		ServerXMLConfiguration _serverConfiguration = new ServerXMLConfiguration();
		if (!_serverConfiguration.configFileAvailable())
		{
			throw new IllegalStateException(
					"Unable to read server configuration file \"" + _serverConfiguration.getConfigFile().getAbsolutePath() + "\""); //$NON-NLS-1$
		}
	}
}
