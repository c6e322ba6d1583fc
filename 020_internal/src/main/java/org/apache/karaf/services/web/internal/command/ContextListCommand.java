/*
 * Implements the web:context-list shell command: it reads every context from the injected
 * WebService and prints them as a six-column table on standard output. Each context becomes one
 * row, with the Elements helpers turning a missing path into "-", null text into an empty cell and
 * a negative bundle id into an empty cell.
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

@Command(scope = "web", name = "context-list", description = "List the servlet contexts of the web container: whiteboard contexts and web application bundles.")
@Service
public class ContextListCommand implements Action {

    /**
     * Passed negated to print, so the table is rendered with formatting unless this option is
     * given.
     */
    @Option(name = "--no-format", description = "Disable table rendered output", required = false, multiValued = false)
    boolean noFormat;

    @Reference
    private WebService webService;

    @Override
    public Object execute() throws Exception {
        ShellTable table = new ShellTable();
        table.column("Path");
        table.column("Type");
        table.column("Name");
        table.column("Bundle").alignRight();
        table.column("State");
        table.column("Message");

        for (WebElement context : webService.getContexts()) {
            // Cells must stay in the same order as the columns declared above, or values land
            // under the wrong headers.
            table.addRow().addContent(
                    Elements.path(context),
                    context.getType(),
                    Elements.text(context.getName()),
                    Elements.bundle(context),
                    context.getState(),
                    Elements.text(context.getMessage())
            );
        }
        table.print(System.out, !noFormat);
        return null;
    }

}
