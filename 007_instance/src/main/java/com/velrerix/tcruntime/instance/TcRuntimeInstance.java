package com.velrerix.tcruntime.instance;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.UsageException;
import com.velrerix.tcruntime.instance.internal.ValidationException;
import com.velrerix.tcruntime.instance.internal.applytemplate.ApplyTemplateCommandFactory;
import com.velrerix.tcruntime.instance.internal.create.CreateCommandFactory;
import com.velrerix.tcruntime.instance.internal.list.ListCommandFactory;
import com.velrerix.tcruntime.instance.internal.modifyversion.ModifyVersionCommandFactory;
import com.velrerix.tcruntime.instance.internal.upgrade.UpgradeCommandFactory;
import com.velrerix.tcruntime.instance.internal.util.ScriptIdentityUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Dispatcher for the instance commands. It mirrors TcRuntimeAdmin, but it also logs successful
 * runs and treats IllegalArgumentException as a failure.
 */
public class TcRuntimeInstance {

    private static final String HELP = "help";

    /** The short form of (-h, --help) that is supported at the top level */
    static final String HELP_SHORT = "-h";

    /** The long form of (-h, --help) that is supported at the top level */
    static final String HELP_LONG = "--help";

    /*
     * The top-level set of commands
     */
    private final Map<String, Command> commands;

    private final PrintStream out;
    private final PrintStream error;

    /**
     * TreeMap keeps the commands sorted by name, so the summary lists them alphabetically.
     */
    TcRuntimeInstance() {
        commands = new TreeMap<String, Command>();
        commands.put("apply-template", new ApplyTemplateCommandFactory().create());
        commands.put("create", new CreateCommandFactory().create());
        commands.put("list", new ListCommandFactory().create());
        commands.put("modify-version", new ModifyVersionCommandFactory().create());
        commands.put("upgrade", new UpgradeCommandFactory().create());
        out = System.out;
        error = System.err;
    }

    TcRuntimeInstance(Map<String, Command> commands, PrintStream out, PrintStream error) {
        this.commands = commands;
        this.out = out;
        this.error = error;
    }

    /**
     * Every path ends in exit, and the order of the branches depends on exit not returning. With a
     * returning exit, an empty args would throw at args[0], and a handled branch would fall
     * through to the next one.
     */
    final void run(String[] args) {

        if (args.length == 0) {
            error.println(getSummary(commands));
            exit(1);
        }

        String commandName = args[0];

        /*
         * This processes the "$cmd -h" and "$cmd --help" requests. We must do this
         * before we do the next main command processing block because we need to make sure
         * that "$cmd -h" and "$cmd --help" are not interpreted as "help $cmd --help" later on.
         */
        if ((commands.containsKey(commandName)) && (containsHelpOption(args))) {

            out.println(commands.get(commandName).getUsage());
            exit(0);
        }

        /*
         * This processes the "$cmd" case.
         */
        if (commands.containsKey(commandName)) {

            Command command = commands.get(commandName);

            // Remove the first element. This will get "execute" to parse
            // the remaining options and arguments that are irrelevant to
            // this layer.
            String[] trimmedArguments = new String[args.length - 1];
            // Copies args[1..] so the command parses only its own options. With one argument the
            // copy is empty.
            System.arraycopy(args, 1, trimmedArguments, 0, trimmedArguments.length);

            try {
                File outputDir = command.execute(trimmedArguments);
                // Logs the full args, command name included, before exiting with 0. A null
                // directory from execute skips the log.
                writeLog(outputDir, args);
                exit(0);
            } catch (UsageException e) {
                /*
                 * In the case of a UsageException, we preserve the ability of the implementation to tell us (via
                 * exception message) that we should write an error message in front of it.
                 */
                if (e.getMessage() != null) {
                    // A null message suppresses the "failed" line, so only the usage text is
                    // printed.
                    error.printf("%n%s failed. %s%n%n", commandName, e.getMessage());
                }
                error.println(command.getUsage());
                exit(1);
            } catch (ValidationException e) {
                error.printf("%s failed. %s%n", commandName, e.getMessage());
                exit(1);
            } catch (CommandExecutionFailedException e) {
                error.printf("%s failed. %s%n", commandName, e.getMessage());
                exit(1);
            } catch (IllegalArgumentException e) {
                // Turns an IllegalArgumentException into the same "failed" message and exit 1 as
                // the command exceptions. Other runtime exceptions still propagate.
                error.printf("%s failed. %s%n", commandName, e.getMessage());
                exit(1);
            }
        }

        /*
         * This processes the "help" and "help $cmd" cases.
         */
        if (HELP.equals(commandName)) {
            // "help" on its own prints the summary to out and exits with 0. The catch-all case
            // prints it to error and exits with 1.
            if (args.length == 1) {
                out.println(getSummary(commands));
                exit(0);
            }

            String subCommandName = args[1];

            // The "help $cmd" case
            if (HELP.equals(commandName) && commands.containsKey(subCommandName)) {
                out.println(commands.get(subCommandName).getUsage());
                exit(0);
            }

            // If an illegal subcommand to help is specified, we assume they want a summary of commands.
            if (HELP.equals(commandName) && !commands.containsKey(subCommandName)) {
                error.printf("Unknown command %s%n", subCommandName);
                error.println(getSummary(commands));
                exit(1);
            }

        }

        // The catch-all case. If we see input that we don't know how to handle
        // we effectively fall through to this.
        error.println(getSummary(commands));
        exit(1);
    }

    /**
     * The help flag may appear anywhere in args, so "create foo --help" prints the usage instead
     * of running.
     */
    private final boolean containsHelpOption(String[] args) {
        List<String> argList = Arrays.asList(args);
        return argList.contains(HELP_SHORT) || argList.contains(HELP_LONG);
    }

    private String getSummary(Map<String, Command> commands) {

        StringBuilder sb = new StringBuilder();

        sb.append("usage: ").append(ScriptIdentityUtils.getUsage());
        sb.append(String.format("%n"));

        sb.append(String.format("The tc Runtime Instance commands are:%n"));
        // The name column is the longest name plus 3. "modify-version" (14 characters) gives "
        // %-17s%s%n".
        String lineFormat = String.format("   %%-%ds%%s%%n", getMaxCommandNameLength(commands.keySet()) + 3);

        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            String line = String.format(lineFormat, entry.getKey(), entry.getValue().getSummary());
            sb.append(line);
        }

        sb.append(String.format("%n"));
        sb.append(String.format("See '%s help COMMAND' for more information on a specific command.%n", ScriptIdentityUtils
            .getScriptName()));

        return sb.toString();
    }

    private int getMaxCommandNameLength(Set<String> commandNames) {
        int maxLength = 0;

        for (String commandName : commandNames) {
            int commandNameLength = commandName.length();
            if (commandNameLength > maxLength) {
                maxLength = commandNameLength;
            }
        }

        return maxLength;
    }

    public static final void main(String[] args) {
        new TcRuntimeInstance().run(args);
    }

    /**
     * Delegates to System.exit(); protected so that subclasses can override it.
     */
    protected void exit(int code) {
        System.exit(code);
    }

    /**
     * Appends the invoked arguments to the instance's audit log, if its logs directory exists.
     */
    private void writeLog(File dirForInstance, String[] args) {
        if (dirForInstance == null) {
            return;
        }
        // Logging needs an existing logs directory and never creates one. Its absence is reported
        // on stdout, not stderr.
        File logDir = new File(dirForInstance + File.separator + "logs");

        if (!logDir.exists()) {
            System.out.println("Unable to write audit log, " + logDir.toString() + " doesn't exist");
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (String s : args) {
            // Each argument is followed by a space, so the logged line ends with a trailing blank.
            builder.append(s + " ");
        }

        Writer writer = null;

        try {
            // Opens in append mode, so each run adds one UTF-8 line ending in CRLF, whatever the
            // platform.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logDir.toString() + File.separator
                + "tcruntime-instance.log", true), "utf-8"));
            Date date = new Date();
            writer.append(date.toString() + " ran with arguments: " + builder.toString() + "\r\n");
        } catch (IOException ex) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {
            }
        }
    }
}
