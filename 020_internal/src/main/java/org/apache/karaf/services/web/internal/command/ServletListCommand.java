/*
 * Implements the web:servlet-list shell command, listing the servlets and resources the injected
 * WebService reports, one table row each. It reads the service once per invocation, renders each
 * value through the Elements helpers and prints the table to standard output.
 */
package org.apache.karaf.services.web.internal.command;

import org.apache.karaf.services.web.WebElement;
import org.apache.karaf.services.web.WebService;
import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Command(scope = "web", name = "servlet-list", description = "List the servlets and the resources served by the web container.")
@Service
public class ServletListCommand implements Action {

    @Option(name = "--no-format", description = "Disable table rendered output", required = false, multiValued = false)
    boolean noFormat;

    @Reference
    private WebService webService;

    @Override
    public Object execute() throws Exception {
        ShellTable table = new ShellTable();
        table.column("Context");
        table.column("Name");
        table.column("Patterns");
        table.column("Class");
        table.column("Bundle").alignRight();
        // Bundle and Service ids are right aligned so they line up; a negative id shows as an
        // empty cell.
        table.column("Service").alignRight();
        table.column("State");
        table.column("Message");

        for (WebElement servlet : webService.getServlets()) {
            // Elements.patterns shows an empty pattern as two double quotes, so ["", "/x"] prints
            // as "", /x and the default servlet stays visible.
            table.addRow().addContent(
                    Elements.path(servlet),
                    Elements.text(servlet.getName()),
                    Elements.patterns(servlet.getPatterns()),
                    Elements.text(servlet.getClassName()),
                    Elements.bundle(servlet),
                    Elements.service(servlet),
                    servlet.getState(),
                    Elements.text(servlet.getMessage())
            );
        }
        // Formatting is on unless --no-format was given.
        table.print(System.out, !noFormat);
        return null;
    }

}
