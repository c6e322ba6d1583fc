package com.velrerix.tcruntime.instance.internal.create;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.process.LineCollectingOutputWriter;
import com.velrerix.tcruntime.instance.internal.process.StandardProcessRunner;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class determines whether the user specified java runtime is supported by the tc Runtime version that they are using.
 */
public class TomcatVersionCompatibilityChecker {

    private static final int TOMCAT7 = 7;
    private static final int TOMCAT8 = 8;
    private static final int TOMCAT_UNKNOWN = -1;

    private static final int JRE_6 = 6;
    private static final int JRE_7 = 7;
    private static final int JRE_8 = 8;
    private static final int JRE_9 = 9;
    private static final int JRE_UNKNOWN = -1;

    private static final String VERSION = "-version";

    /**
     * Group 2 captures the leading "major.minor" part of the quoted version, for example "1.7"
     * from java version "1.7.0_80". The '.' is unescaped and matches any character.
     */
    private static final String JAVA_VERSION_REGEX = "(java version \")(\\d*.\\d*)(.*\")";

    /**
     * Checks whether the java runtime is compatible with the tcServer version. If not, then a exception will be thrown.
     * 
     * @param javaHome
     *            The path to the java runtime
     * @param tomcatVersionString
     *            The version string of tc Runtime
     * @throws CommandExecutionFailedException
     *             Thrown if the selected java runtime is not supported
     */
    public static void check(File javaHome, String tomcatVersionString) throws CommandExecutionFailedException {
        // Null here when the runtime cannot be located or its output does not match; that maps to
        // JRE_UNKNOWN, which is always treated as compatible.
        String javaVersionString = getJavaVersionFromPath(javaHome);

        int javaVersionNumber = getJavaVersion(javaVersionString);
        int tomcatVersionNumber = getTomcatVersion(tomcatVersionString);

        if (!isCompatible(javaVersionNumber, tomcatVersionNumber)) {
            throw new CommandExecutionFailedException("tc Runtime version " + tomcatVersionString + " is not compatible"
                + " with version " + javaVersionString + " of java found" + " at " + javaHome);
        }
    }

    /**
     * For a given tc Runtime version, converts a version string into an integer value
     * 
     * @param tomcatVersionString
     *            The version string of tc Runtime
     * @return An integer indicating tc Runtime version
     */
    private static int getTomcatVersion(String tomcatVersionString) {

        if (tomcatVersionString == null) {
            return TOMCAT_UNKNOWN;
        }

        // Assumes a '.' is present. With no '.', indexOf returns -1 and substring throws; a
        // non-numeric prefix makes parseInt throw.
        int index = tomcatVersionString.indexOf(".");

        // For example, "7.0.59.A.RELEASE" gives 7.
        return (Integer.parseInt(tomcatVersionString.substring(0, index)));
    }

    /**
     * Given a java runtime version and tc Runtime version, returns whether they are compatible
     * 
     * @param javaRuntimeVersion
     *            An integer representing the java runtime version
     * @param tomcatVersion
     *            An integer representing the tc Runtime version
     * @return A boolean indicating if the java runtime and tc Runtime version are compatible
     */
    public static boolean isCompatible(int javaRuntimeVersion, int tomcatVersion) {

        // An unknown Java version never blocks creation; an unknown or other Tomcat major version
        // also passes through to the final true.
        if (javaRuntimeVersion == JRE_UNKNOWN) {
            return true;
        }
        else if (tomcatVersion == TOMCAT7) {
            return (javaRuntimeVersion >= JRE_6);
        }
        else if (tomcatVersion == TOMCAT8) {
            return (javaRuntimeVersion >= JRE_7);
        }

        return true;
    }

    /**
     * Gets a java version from the java version string in an integer form
     * 
     * @param versionString
     *            A string containing the java version
     * @return An integer representing the java version
     */
    private static int getJavaVersion(String versionString) {

        if (versionString == null) {
            return JRE_UNKNOWN;
        }
        else if (versionString.startsWith("1.6")) {
            return JRE_6;
        }
        else if (versionString.startsWith("1.7")) {
            return JRE_7;
        }
        else if (versionString.startsWith("1.8")) {
            return JRE_8;
        }
        else if (versionString.startsWith("1.9")) {
            return JRE_9;
        }

        return JRE_UNKNOWN;
    }

    /**
     * Gets the version of JRE installed at some location on the local file system
     * 
     * @param javaHome
     *            The path to the java runtime
     * @return A string containing the java runtime at that path
     */
    private static String getJavaVersionFromPath(File javaHome) {
        if (javaHome != null && javaHome.exists()) {
            // The child path begins with a separator, but File joins it under javaHome, giving
            // javaHome/bin/java, or java.exe on Windows.
            File javaBin = new File(javaHome, File.separator + "bin" + File.separator + "java" + getOsExtension());

            if (!javaBin.exists()) {
                return null;
            }

            return getJavaVersionFromCommand(javaBin);
        }
        return null;

    }

    /**
     * Gets the version of the JRE executing at the path <code>javaBin</code>
     * 
     * @param javaBin
     *            The path to the java runtime
     * @return The version of the java runtime at the specified path
     */
    private static String getJavaVersionFromCommand(File javaBin) {

        LineCollectingOutputWriter standardOutWriter = new LineCollectingOutputWriter();

        try {
            // Standard error goes to the same writer because java -version prints its banner
            // there.
            new StandardProcessRunner(standardOutWriter, standardOutWriter).run(new String[] { javaBin.toString(),
                VERSION });
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Only the first output line is examined. Empty output makes get(0) throw.
        String output = standardOutWriter.getLines().get(0);

        Pattern pattern = Pattern.compile(JAVA_VERSION_REGEX);

        Matcher matcher = pattern.matcher(output);
        if (matcher.matches()) {
            return matcher.group(2);
        }

        return null;
    }

    private static String getOsExtension() {
        if (OsFamily.current().equals(OsFamily.WINDOWS)) {
            return ".exe";
        }

        return "";
    }

}
