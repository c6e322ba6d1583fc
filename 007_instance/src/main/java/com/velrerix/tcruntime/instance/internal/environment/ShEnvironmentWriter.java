package com.velrerix.tcruntime.instance.internal.environment;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.util.IoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An environment writer that writes the environment out as a Unix SH file.
 */
final class ShEnvironmentWriter implements EnvironmentWriter {

    private final File outputFile;

    private final IndentingPrintStream out;

    ShEnvironmentWriter(File instanceDirectory, IndentingPrintStream out) {
        // The file is always <instance>/bin/setenv.sh, which matches the path reported by
        // getModifiedFilePaths.
        this.outputFile = new File(new File(instanceDirectory, "bin"), "setenv.sh");
        this.out = out;
    }

    @Override
    public void writeEnvironment(Environment environment) throws IOException {
        out.println("Creating bin/setenv.sh");

        this.createDirectory(this.outputFile.getParentFile());

        BufferedWriter writer = null;

        try {

            // A new file gets header, all variables and footer; an existing file is edited in
            // place so that lines the user added survive.
            if (!this.outputFile.exists()) {

                FileOutputStream fileOutputStream = new FileOutputStream(this.outputFile);
                writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));

                writeFileContents("sh-header.txt", writer);

                writer.write(String.format("%n"));

                this.writeJavaHome(writer, environment);
                this.writeAgentPaths(writer, environment);
                this.writeJavaAgents(writer, environment);
                this.writeJavaLibraryPath(writer, environment);
                this.writeClasspath(writer, environment);
                this.writeJvmOpts(writer, environment);

                for (Map.Entry<String, List<String>> parameterListEntry : environment.getOtherPropertiesListsMap()
                    .entrySet()) {
                    writeOtherParameters(parameterListEntry, writer);
                }

                writeFileContents("sh-footer.txt", writer);

                // The buffered writer is flushed first, so the sync forces all of the content to
                // disk.
                writer.flush();
                fileOutputStream.getFD().sync();
            }
            else {
                // File already exists so change the lines that have to be updated

                this.updateExistingEnvironment(environment);
            }

        }
        finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Updates the environment properties file with new properties
     * <p>
     * Instead of just writing over the existing properties and potentially losing user defined properties in the
     * <code>setenv</code> scripts. If the property already exists, it updates that line with new properties, otherwise
     * the new properties is just appended to the end of the file.
     * 
     * @param environment
     *            The new environment properties to be written to the file
     * @throws IOException
     *             if updating the properties fails
     */
    private void updateExistingEnvironment(Environment environment) throws IOException {
        List<String> environmentList = FileUtils.readFileAsList(this.outputFile);
        StringWriter writer = new StringWriter();

        // Each variable gets a fresh StringWriter so that updateProperty receives only that
        // variable's line. JAVA_HOME is not rewritten when the file is updated.
        this.writeAgentPaths(writer, environment);
        this.updateProperty("AGENT_PATHS", writer.toString(), environmentList);
        writer = new StringWriter();

        this.writeJavaAgents(writer, environment);
        this.updateProperty("JAVA_AGENTS", writer.toString(), environmentList);
        writer = new StringWriter();

        this.writeJavaLibraryPath(writer, environment);
        this.updateProperty("JAVA_LIBRARY_PATH", writer.toString(), environmentList);
        writer = new StringWriter();

        this.writeClasspath(writer, environment);
        this.updateProperty("CLASSPATH", writer.toString(), environmentList);
        writer = new StringWriter();

        this.writeJvmOpts(writer, environment);
        this.updateProperty("JVM_OPTS", writer.toString(), environmentList);

        for (Map.Entry<String, List<String>> parameterListEntry : environment.getOtherPropertiesListsMap().entrySet()) {
            writer = new StringWriter();
            this.writeOtherParameters(parameterListEntry, writer);
            // Reuses the uppercased name with underscores so the search finds the line that
            // writeOtherParameters produced.
            this.updateProperty(this.formParameterName(parameterListEntry.getKey()), writer.toString(), environmentList);
        }

        FileUtils.writeListToFile(environmentList, this.outputFile, false);
    }

    /**
     * Helper method that updates the properties in the current environment
     * 
     * @param propertyName
     *            The name of the property to update
     * @param newProperty
     *            The new property to use
     * @param existingEnvironmentList
     *            The current list of properties to be written to file
     */
    private void updateProperty(String propertyName, String newProperty, List<String> existingEnvironmentList) {
        // Every line that assigns the name is replaced; CLASSPATH does not match CLASSPATH_EXTRA.
        // The new text already ends with a line separator, and when the list is empty no line is
        // produced.
        boolean containsProperty = false;

        for (int ii = 0; ii < existingEnvironmentList.size(); ++ii) {
            if (existingEnvironmentList.get(ii).startsWith(propertyName + "=")) {
                existingEnvironmentList.set(ii, newProperty);
                containsProperty = true;
            }
        }

        if (!containsProperty) {
            existingEnvironmentList.add(newProperty);
        }
    }

    private void writeJavaHome(Writer out, Environment environment) throws IOException {
        out.write(String.format("JAVA_HOME=\"%s\"%n", environment.getJavaHome().getAbsolutePath()));
    }

    private void writeAgentPaths(Writer out, Environment environment) throws IOException {
        out.write("AGENT_PATHS=\"");

        List<String> agentPaths = environment.getAgentPaths();
        Iterator<String> i = agentPaths.iterator();

        while (i.hasNext()) {
            String agentPath = i.next();
            out.write(String.format("-agentpath:%s", agentPath));

            if (i.hasNext()) {
                out.write(" ");
            }
        }

        out.write(String.format("\"%n"));
    }

    private void writeJavaAgents(Writer out, Environment environment) throws IOException {
        out.write("JAVA_AGENTS=\"");

        List<String> javaAgents = environment.getJavaAgents();
        Iterator<String> i = javaAgents.iterator();

        while (i.hasNext()) {
            String javaAgent = i.next();
            out.write(String.format("-javaagent:%s", javaAgent));

            if (i.hasNext()) {
                out.write(" ");
            }
        }

        out.write(String.format("\"%n"));
    }

    private void writeJavaLibraryPath(Writer out, Environment environment) throws IOException {
        out.write("JAVA_LIBRARY_PATH=\"");

        List<String> javaLibraryPaths = environment.getJavaLibraryPathEntries();

        if (!javaLibraryPaths.isEmpty()) {
            out.write("-Djava.library.path=");

            Iterator<String> i = javaLibraryPaths.iterator();

            while (i.hasNext()) {
                // Each entry is wrapped in escaped quotes inside the outer double-quoted value,
                // and entries are joined with ':'.
                out.write(String.format("\\\"%s\\\"", i.next()));

                if (i.hasNext()) {
                    out.write(":");
                }
            }
        }

        out.write(String.format("\"%n"));
    }

    private void writeClasspath(Writer out, Environment environment) throws IOException {
        List<String> classPathEntries = environment.getClassPathEntries();

        // When there are no entries, no CLASSPATH line is written at all. During an update, an
        // empty string is then appended or substituted.
        if (!classPathEntries.isEmpty()) {
            out.write("CLASSPATH=\"");

            Iterator<String> i = classPathEntries.iterator();

            while (i.hasNext()) {
                out.write(i.next());

                if (i.hasNext()) {
                    out.write(":");
                }
            }

            out.write(String.format("\"%n"));

        }
    }

    private void writeJvmOpts(Writer out, Environment environment) throws IOException {
        out.write("JVM_OPTS=\"");

        List<String> javaOptsEntries = environment.getJavaOpts();

        if (!javaOptsEntries.isEmpty()) {
            Iterator<String> i = javaOptsEntries.iterator();
            while (i.hasNext()) {
                out.write(i.next());

                if (i.hasNext()) {
                    out.write(" ");
                }
            }
        }

        out.write(String.format("\"%n"));
    }

    private void writeOtherParameters(Map.Entry<String, List<String>> parameterListEntry, Writer writer)
        throws IOException {

        String environmentVariableName = this.formParameterName(parameterListEntry.getKey());
        List<String> parameterList = parameterListEntry.getValue();
        if (!parameterList.isEmpty()) {
            writer.append(environmentVariableName + "=\"");
            Iterator<String> i = parameterList.iterator();
            while (i.hasNext()) {
                writer.append(i.next());

                if (i.hasNext()) {
                    writer.append(" ");
                }
            }
            writer.append(String.format("\"%n"));
        }
    }

    private String formParameterName(String prefixName) {
        // For example, "foo.bar" becomes FOO_BAR, which is usable as a shell variable name.
        return prefixName.toUpperCase().replace(".", "_");
    }

    private void createDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                return;
            }

            throw new IOException(String.format("Unable to create directory '%s'", directory.getAbsolutePath()));
        }
    }

    private void writeFileContents(String filename, Writer out) throws IOException {
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(filename), "UTF-8"));

            String line = null;

            while ((line = in.readLine()) != null) {
                out.write(String.format("%s%n", line));
            }

        }
        finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Gets the path to the file that the environment is written out to relative to the <code>tcruntime-instance</code>
     * base directory.
     * 
     * @return The path to the file
     */
    @Override
    public Set<String> getModifiedFilePaths() {
        Set<String> filePaths = new HashSet<String>();

        filePaths.add("bin/setenv.sh");

        return filePaths;
    }

}
