package com.velrerix.tcruntime.instance.internal;

import java.io.File;

/**
 * Represents a <code>command</code> given on the command-line.
 *
 */
public interface Command {

    /**
     * Returns a one-line description of what this <code>Command</code> does.
     * <p/>
     * This will typically be 'This command does something.'.
     */
    String getSummary();

    /**
     * Returns a description of what this method does and how it should be used from the command line.
     * <p/>
     * A typical example might be:
     * <pre>
     * command [-a|--action] &lt;attribute&gt;
     * </pre>
     *
     * @return a <code>String</code> describing how this <code>Command</code> should be run from the command-line. This
     * <code>String</code> may be multi-line, if required. Empty <code>String</code>s will be ignored.
     */
    String getUsage();

    /**
     * Execute the <code>Command</code>.
     * <p/>
     *
     * @param arguments command-line arguments to {@link Command} execution.
     * @return the directory of the instance the command was used with.
     * @throws UsageException                  if there is a problem with the command line arguments.
     * @throws CommandExecutionFailedException if command execution fails
     * @throws ValidationException             if there is a problem with the values of any command line arguments.
     */
    File execute(String[] arguments)
            throws UsageException, ValidationException, CommandExecutionFailedException;

}
