package com.velrerix.tcruntime.instance.internal.util;

public class TcJavaVersionTester {
    private static final String CMD_MINVERSION = "--minVersion";
    private static final String CMD_GETVERSIONASINTEGER = "--getVersionAsInteger";
    private static final String PROP_JAVA_SPECIFICATION_VERSION = "java.specification.version";
    
    /**
     * Returns the Java specification version of the current JVM as a float
     * 
     * @return the Java specification version of the running JVM
     * @throws NumberFormatException if the specification version is not a valid number
     */
    public static float getJavaVersionAsFloat() 
        throws NumberFormatException {
        // For example, "1.8" parses to 1.8f and "11" parses to 11.0f.
        return Float.parseFloat(getJavaVersion());
    }

        
    public static String getJavaVersion() {
        return System.getProperty(PROP_JAVA_SPECIFICATION_VERSION);
    }

    public static int getJavaVersionAsInteger() {
        // Dots are removed before parsing. For example, "1.8" becomes 18 and "11" stays 11.
        return Integer.parseInt(getJavaVersion().replace(".", ""));
    }

    /**
     * minVersion and version must have the same number of decimal places 
     * otherwise it results in incorrect results, for example, a version of 1.6
     * will be lower than a minVersion of 1.55
     * 
     * @return true if version is higher than or equal to minVersion
     */
    public static boolean testMinVersion(float minVersion, float version) {
        return minVersion <= version;
    }
    
    public static boolean testJavaVersion(String minVersion) {
        float version = getJavaVersionAsFloat();
        return testMinVersion(Float.parseFloat(minVersion), version);
    }
    
    
    /**
     * Exit code 0 means the JVM meets the minimum version. Exit code 1 means it does not, or that
     * the arguments or version could not be parsed.
     */
    public static void main(String[] args) {
        String command = args[0];
        if (command.equals(CMD_MINVERSION)) {
            try {
                if (testJavaVersion(args[1])) {
                    success();
                } else {
                    failure();
                }
            } catch (NullPointerException e) {
                printUsageAndExit();
            } catch (NumberFormatException e) {
                printUsageAndExit();
            }
        } else if (command.equals(CMD_GETVERSIONASINTEGER)) {
            try {
                // Prints only the number, so scripts can capture it from standard out.
                System.out.println(getJavaVersionAsInteger());
            } catch (NullPointerException e) {
                printUsageAndExit();
            } catch (NumberFormatException e) {
                printUsageAndExit();
            }
        } else {
            printUsageAndExit();
        }
    }
    
    private static void printUsageAndExit() {
        System.out.println("Usage: TcJavaVersionTester --minVersion X.Y");
        System.exit(1);
    }

    private static void failure() {
        System.exit(1);
    }


    private static void success() {
        System.exit(0);
    }
    
}
