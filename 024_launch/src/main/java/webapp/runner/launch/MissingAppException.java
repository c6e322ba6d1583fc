package webapp.runner.launch;

/**
 * Exception to throw when we are unable to find an App.
 */
@SuppressWarnings("serial")
public class MissingAppException extends Exception { }
