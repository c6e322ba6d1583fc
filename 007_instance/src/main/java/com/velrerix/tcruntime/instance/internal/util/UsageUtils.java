/*
 * Renders command help with Commons CLI's HelpFormatter into a string. The usage line comes from
 * ScriptIdentityUtils for the instance or admin script. Both methods write through a PrintWriter
 * into a StringWriter, flush it, close it quietly, and then return the collected text. The width
 * is HelpFormatter's default plus six, which is 74 + 6 = 80 columns.
 */
package com.velrerix.tcruntime.instance.internal.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class UsageUtils {
    private static final int EXTRA_WIDTH_PADDING = 6;
    
    private UsageUtils() {
    }
    
    public static String getUsage(String command, Options options) {
        // A null header means no header text appears between the usage line and the options.
        return getUsage(command, options, null);
    }
    
    public static String getUsage(String command, Options options, String header) {
        StringWriter usage = new StringWriter();
        PrintWriter out = new PrintWriter(usage);
        try {
            
            HelpFormatter formatter = new HelpFormatter();
            // With a null footer and autoUsage false, the ScriptIdentityUtils string is printed as
            // given instead of a usage line generated from the options.
            formatter.printHelp(out, HelpFormatter.DEFAULT_WIDTH + EXTRA_WIDTH_PADDING,
                                ScriptIdentityUtils.getUsage(command), header, options,
                                HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, false);
            out.flush();
        } finally {
            IoUtils.closeQuietly(out);
        }
        // Reading the text after closing the writer is still valid, because a StringWriter keeps
        // its buffer after close.
        return usage.toString();        
    }
    
    /**
     * Same as getUsage with no header, except that the usage line names the admin script.
     */
    public static String getAdminUsage(String command, Options options) {
        StringWriter usage = new StringWriter();
        PrintWriter out = new PrintWriter(usage);
        try {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(out, HelpFormatter.DEFAULT_WIDTH + EXTRA_WIDTH_PADDING,
                                ScriptIdentityUtils.getAdminUsage(command), null, options,
                                HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, false);
            out.flush();
        } finally {
            IoUtils.closeQuietly(out);
        }
        return usage.toString();
    }
}
