package com.velrerix.tcruntime.instance;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Interactive front end that gathers the directory, name and service choice, then runs "create"
 * with the bio and bio-ssl templates.
 */
public class TcQuickstartRunner {
    private static final String SPACE = " ";

    /** Set once standard input has ended, so that a prompt that repeats can give up. */
    private boolean endOfInput;

    /**
     * Prints the prompt with the default filled in through %s, so the message must hold exactly
     * one %s and any other % must be doubled. An empty line yields the default when there is one.
     * At end of input the result is the default, or "" when the default is null.
     */
    private String getUserInput(String messageToUser, String defaultValue) throws IOException {
        System.out.println(String.format(messageToUser, defaultValue));

        // The answer is read byte by byte up to its line end, so nothing past it is taken from
        // System.in: the next prompt, and those of create, read the answers that follow.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = System.in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        endOfInput = b == -1 && line.size() == 0;
        String userInput = line.toString("UTF-8").replaceAll("\r$", "");

        if (defaultValue != null && userInput.equals("")) {
            userInput = defaultValue;
        }

        return userInput;
    }

    private boolean doesInstanceExist(String instanceDirectory, String instanceName) {
        return new File(instanceDirectory, instanceName).isDirectory();
    }

    private boolean doesDirectoryExist(String directory) {
        return new File(directory).isDirectory();
    }

    final void run() throws IOException {
        String defaultInstanceDirectory = System.getProperty("default.instance.directory");

        String userSpecifiedInstanceDirectory = getUserInput("Please specify the directory to install the instance: [default: %s] ",
            defaultInstanceDirectory);
        // Keeps prompting until the path names an existing directory, or gives up once stdin
        // has ended and the default is not a directory.
        while (doesDirectoryExist(userSpecifiedInstanceDirectory) == false) {
            if (endOfInput) {
                throw new IOException("Directory '" + userSpecifiedInstanceDirectory + "' does not exist");
            }
            userSpecifiedInstanceDirectory = getUserInput("Directory '" + userSpecifiedInstanceDirectory.replace("%", "%%")
                + "' does not exist. Please try a different directory location: [default: %s] ", defaultInstanceDirectory);
        }

        String instanceName = getUserInput("Please enter a name for the instance: [default: %s] ", "EXAMPLE-INSTANCE");
        // Catches blank names made only of whitespace, which getUserInput passes through unchanged
        // because they are not "".
        if (instanceName.trim().equals("")) {
            instanceName = "EXAMPLE-INSTANCE";
        }
        // The name is checked against the chosen install directory, not the default one.
        while (doesInstanceExist(userSpecifiedInstanceDirectory, instanceName)) {
            if (endOfInput) {
                throw new IOException("Instance name '" + instanceName + "' already exists");
            }
            instanceName = getUserInput("Instance name '" + instanceName.replace("%", "%%") + "' already exists. Please try a different name: [default: %s] ",
                "EXAMPLE-INSTANCE");
        }

        String startInstanceResponse = getUserInput("Would you like to install and start the service for instance '"
            + instanceName.replace("%", "%%") + "' after it is created (Y/N)? [default: %s] ", "N");

        // Any case of "y" counts as yes, and every other answer counts as no.
        if ("Y".equalsIgnoreCase(startInstanceResponse)) {
            // The marker file goes under the default directory even when the instance goes
            // elsewhere. It holds the chosen install directory path.
            FileUtils.writeFile(userSpecifiedInstanceDirectory, new File(defaultInstanceDirectory, instanceName + "-install.tmp"), false);
        }

        TcRuntimeInstance tcRuntimeInstance = new TcRuntimeInstance();

        String[] args = new String[] {"create", "--interactive", "--instance-directory", userSpecifiedInstanceDirectory, "-t", "bio",
            "-t", "bio-ssl", instanceName, };

        // This command line is only printed to show the user an equivalent script call. The
        // instance is created by running args in-process below.
        StringBuilder commandLine = new StringBuilder();
        commandLine.append(defaultInstanceDirectory).append(File.separator).append("tcruntime-instance").append(
            OsFamily.current().equals(OsFamily.WINDOWS) ? ".bat" : ".sh").append(SPACE);
        for (String arg : args) {
            commandLine.append(arg).append(SPACE);
        }

        System.out.println("Creating instance with common templates bio and bio-ssl with the command: ");
        System.out.println("   " + commandLine);

        tcRuntimeInstance.run(args);
    }

    public static final void main(String[] args) {
        try {
            new TcQuickstartRunner().run();
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
    }
}
