package com.velrerix.tcruntime.instance;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Interactive front end that gathers the directory, name and service choice, then runs "create"
 * with the bio and bio-ssl templates.
 */
public class TcQuickstartRunner {
    private static final String SPACE = " ";

    /**
     * Prints the prompt with the default filled in through %s, so the message must hold exactly
     * one %s. An empty line yields the default when there is one. At end of input the result is
     * the default, or "" when the default is null.
     */
    private String getUserInput(String messageToUser, String defaultValue) {
        String userInput = "";

        System.out.println(String.format(messageToUser, defaultValue));

        // A fresh Scanner wraps System.in on every prompt, so each answer is read from a new
        // reader over the same stream.
        Scanner scanner = new Scanner(System.in, "UTF-8");
        if (scanner.hasNextLine()) {
            userInput = scanner.nextLine();
        }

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
        // Keeps prompting until the path names an existing directory. When stdin is exhausted and
        // the default is not a directory, this never ends.
        while (doesDirectoryExist(userSpecifiedInstanceDirectory) == false) {
            userSpecifiedInstanceDirectory = getUserInput("Directory '" + userSpecifiedInstanceDirectory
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
            instanceName = getUserInput("Instance name '" + instanceName + "' already exists. Please try a different name: [default: %s] ",
                "EXAMPLE-INSTANCE");
        }

        String startInstanceResponse = getUserInput("Would you like to install and start the service for instance '"
            + instanceName + "' after it is created (Y/N)? [default: %s] ", "N");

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
