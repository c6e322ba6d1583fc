/*
 * Launches Console.main in this JVM, finds the visible Console frame, and prints one STATE line
 * that a parent process reads. It then reads a single line from standard input and queues the
 * matching action on the Swing event thread. main returns right after queuing, so ending the
 * process is left to the Console's own handling of that event.
 */
package org.evmevan.tomcat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Runs Console.main as a user would, then reports the window it opened and acts on it on the
 * commands read from standard input: "close" closes the window, "stop" presses Stop.
 */
public class ConsoleDriver {

    /**
     * Depth-first search of the component tree for a button whose getName equals name; the first
     * match in child order wins, and null means none in the subtree.
     */
    private static AbstractButton button(Component c, String name) {
        if (c instanceof AbstractButton && name.equals(c.getName())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton found = button(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        Console.main(args);
        Console console = null;
        // If several visible Console frames exist, the last one in getFrames order is kept.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof Console && frame.isVisible()) {
                console = (Console) frame;
            }
        }
        if (console == null) {
            System.out.println("STATE window=none");
        } else {
            AbstractButton start = button(console, "JButton1");
            AbstractButton stop = button(console, "JButton2");
            // The parent test compares this exact text, so field order and spacing must stay as
            // they are.
            System.out.println("STATE window=open start.visible=" + start.isVisible() + " stop.enabled=" + stop.isEnabled());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blocks until one line arrives; end of input gives null, which matches neither command,
        // so nothing is queued.
        String command = in.readLine();
        // Effectively final copy, so the lambdas below can capture the frame found above.
        Console target = console;
        if ("close".equals(command)) {
            // Posting WINDOW_CLOSING runs the frame's window listeners on the event thread.
            SwingUtilities.invokeLater(() -> target.dispatchEvent(new WindowEvent(target, WindowEvent.WINDOW_CLOSING)));
        } else if ("stop".equals(command)) {
            SwingUtilities.invokeLater(() -> button(target, "JButton2").doClick());
        }
    }
}
