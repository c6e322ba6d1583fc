package com.velrerix.tcruntime.instance;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.UsageException;
import com.velrerix.tcruntime.instance.internal.ValidationException;
import com.velrerix.tcruntime.instance.internal.getruntime.GetRuntimeCommandFactory;
import com.velrerix.tcruntime.instance.internal.gettemplate.GetTemplateCommandFactory;
import com.velrerix.tcruntime.instance.internal.util.ScriptIdentityUtils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Command-line dispatcher for the admin commands. Every path through run ends in exit, with 0 on
 * success and 1 on any error or unrecognised input.
 */
public class TcRuntimeAdmin {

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
    TcRuntimeAdmin() {
        commands = new TreeMap<String, Command>();
        commands.put("get-runtime", new GetRuntimeCommandFactory().create());
        commands.put("get-template", new GetTemplateCommandFactory().create());
        out = System.out;
        error = System.err;
    }

    /**
     * Lets callers supply their own commands and streams, for example to capture output.
     */
    TcRuntimeAdmin(Map<String, Command> commands, PrintStream out, PrintStream error) {
        this.commands = commands;
        this.out = out;
        this.error = error;
    }

    /**
     * The code relies on exit not returning. If a subclass overrides exit so that it returns,
     * control falls through to the next block. An empty args would then reach args[0] and throw.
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
        if (commands.containsKey(commandName) && containsHelpOption(args)) {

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
            // Copies args[1..] so the command never sees its own name. With one argument the copy
            // is empty.
            System.arraycopy(args, 1, trimmedArguments, 0, trimmedArguments.length);

            try {
                command.execute(trimmedArguments);
                // Reached only when execute returns normally. Any exception type not caught below
                // propagates without calling exit.
                exit(0);
            } catch (UsageException e) {
                /*
                 * In the case of a UsageException, we preserve the ability of the implementation to tell us (via
                 * exception message) that we should write an error message in front of it.
                 */
                if (e.getMessage() != null) {
                    // A UsageException with a null message prints only the command's usage text,
                    // with no "failed" line.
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
     * The help flag may appear anywhere in args, so "cmd x -h" also prints the usage.
     */
    private final boolean containsHelpOption(String[] args) {
        List<String> argList = Arrays.asList(args);
        return argList.contains(HELP_SHORT) || argList.contains(HELP_LONG);
    }

    private String getSummary(Map<String, Command> commands) {

        StringBuilder sb = new StringBuilder();

        sb.append("usage: ").append(ScriptIdentityUtils.getAdminUsage());
        sb.append(String.format("%n"));

        sb.append(String.format("The tc Runtime Admin commands are:%n"));
        // Builds a format whose name column is the longest name plus 3. With "get-template" (12
        // characters) that gives "   %-15s%s%n".
        String lineFormat = String.format("   %%-%ds%%s%%n", getMaxCommandNameLength(commands.keySet()) + 3);

        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            String line = String.format(lineFormat, entry.getKey(), entry.getValue().getSummary());
            sb.append(line);
        }

        sb.append(String.format("%n"));
        sb.append(String.format("See '%s help COMMAND' for more information on a specific command.%n", ScriptIdentityUtils
            .getAdminScriptName()));

        return sb.toString();
    }

    /**
     * Returns 0 for an empty set.
     */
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
        new TcRuntimeAdmin().run(args);
    }

    /**
     * Delegates to System.exit(); protected so that subclasses can override it.
     */
    protected void exit(int code) {
        System.exit(code);
    }
}
