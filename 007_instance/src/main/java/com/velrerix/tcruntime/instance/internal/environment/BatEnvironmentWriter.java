/*
 * Writes bin/setenv.bat from an Environment, one set line per variable. It reports that file as
 * the only path it changes. The layout matches what the .bat retriever, using the "set " prefix
 * and semicolons, reads back.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * An environment writer that writes the environment out as a Windows BAT file.
 */
final class BatEnvironmentWriter implements EnvironmentWriter {

    private final File outputFile;
    private final IndentingPrintStream out;

    BatEnvironmentWriter(File instanceDirectory, IndentingPrintStream out) {
        this.outputFile = new File(new File(instanceDirectory, "bin"), "setenv.bat");
        this.out = out;
    }

    @Override
    public void writeEnvironment(Environment environment) throws IOException {
        out.println("Creating bin\\setenv.bat");
        List<String> lines = new ArrayList<String>();
        lines.add("@echo off");
        // The Java home is quoted so that spaces in its path survive, and the reader removes the
        // quotes.
        lines.add(String.format("set JAVA_HOME=\"%s\"", environment.getJavaHome().getAbsolutePath()));
        lines.add("set AGENT_PATHS=" + join(environment.getAgentPaths(), "-agentpath:", " "));
        lines.add("set JAVA_AGENTS=" + join(environment.getJavaAgents(), "-javaagent:", " "));
        String libraryPath = join(environment.getJavaLibraryPathEntries(), "", ";");
        // An empty list gives an empty assignment rather than a bare option. The entries are
        // quoted as one value, so [C:\a, C:\b] gives -Djava.library.path="C:\a;C:\b".
        lines.add("set JAVA_LIBRARY_PATH=" + (libraryPath.isEmpty() ? "" : "-Djava.library.path=\"" + libraryPath + "\""));
        // CLASSPATH is written only when it has entries, while the other variables are written
        // even when they are empty.
        if (!environment.getClassPathEntries().isEmpty()) {
            lines.add("set CLASSPATH=" + join(environment.getClassPathEntries(), "", ";"));
        }
        lines.add("set JVM_OPTS=" + join(environment.getJavaOpts(), "", " "));
        for (Map.Entry<String, List<String>> entry : environment.getOtherPropertiesListsMap().entrySet()) {
            // Names become upper case with dots turned into underscores, so foo.bar becomes
            // FOO_BAR.
            lines.add("set " + entry.getKey().toUpperCase().replace(".", "_") + "=" + join(entry.getValue(), "", " "));
        }
        FileUtils.writeListToFile(lines, outputFile, false);
    }

    private static String join(List<String> values, String prefix, String separator) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            // A separator is added only once something has been written, and the prefix goes
            // before every value, so [a, b] with -javaagent: and a space gives -javaagent:a
            // -javaagent:b.
            joined.append(joined.length() == 0 ? "" : separator).append(prefix).append(value);
        }
        return joined.toString();
    }

    @Override
    public Set<String> getModifiedFilePaths() {
        return Collections.singleton("bin/setenv.bat");
    }
}
