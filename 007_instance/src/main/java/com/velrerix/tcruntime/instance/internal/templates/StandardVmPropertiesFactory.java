/*
 * Starts with the running JVM's system properties and replaces them with values parsed from the
 * output of another Java home's java launcher, when that launcher exists.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.io.IOException;

import com.velrerix.tcruntime.instance.internal.process.LineCollectingOutputWriter;
import com.velrerix.tcruntime.instance.internal.process.StandardProcessRunner;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;

/**
 * Asks the JVM of a Java home for its {@code os.arch} and {@code java.vm.name}
 * ({@code java -XshowSettings:properties -version}); the running JVM's are used for its own home or
 * when that JVM can not be asked.
 */
public final class StandardVmPropertiesFactory implements VmPropertiesFactory {

    @Override
    public VmProperties create(File javaHome) {
        String arch = System.getProperty("os.arch");
        String name = System.getProperty("java.vm.name");
        File java = new File(new File(javaHome, "bin"), OsFamily.current() == OsFamily.WINDOWS ? "java.exe" : "java");
        // Homes are compared canonically, so a symbolic link to the running JVM's home is not
        // launched, and a failed comparison counts as different.
        if (java.isFile() && !sameFile(javaHome, new File(System.getProperty("java.home")))) {
            LineCollectingOutputWriter output = new LineCollectingOutputWriter();
            try {
                // The same writer receives both output streams, since the settings listing goes to
                // standard error.
                new StandardProcessRunner(output, output).run(new String[] {java.getAbsolutePath(), "-XshowSettings:properties", "-version"});
                arch = value(output, "os.arch", arch);
                name = value(output, "java.vm.name", name);
            } catch (IOException e) {
                // keep the running JVM's values
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps the running JVM's values.
                Thread.currentThread().interrupt();
            }
        }
        return new VmProperties(javaHome, arch, name);
    }

    private static boolean sameFile(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private static String value(LineCollectingOutputWriter output, String key, String otherwise) {
        for (String line : output.getLines()) {
            String trimmed = line.trim();
            // For example, the line '    os.arch = amd64' trims to 'os.arch = amd64'. The method
            // returns the text after the 10 characters of key and separator, which is amd64.
            if (trimmed.startsWith(key + " = ")) {
                return trimmed.substring(key.length() + 3);
            }
        }
        return otherwise;
    }
}
