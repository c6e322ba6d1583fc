package com.velrerix.tcruntime.instance.internal.util;

import java.io.PrintStream;

/**
 * A print stream that indents each line it prints by the current level.
 */
public final class IndentingPrintStream extends PrintStream {

    private static final String INDENT = "  ";

    private int level;

    public IndentingPrintStream(PrintStream out) {
        super(out, true);
    }

    public void indent() {
        level++;
    }

    public void outdent() {
        if (level > 0) {
            level--;
        }
    }

    @Override
    public void println(String line) {
        super.println(INDENT.repeat(level) + line);
    }
}
