/*
 * Implements the web:filter-list shell command, printing one table row for each filter the
 * injected WebService reports. Rows share the Context, Bundle, Service and Message rendering of
 * the other list commands through the Elements helpers, and the table goes to standard output.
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

@Command(scope = "web", name = "filter-list", description = "List the filters of the web container.")
@Service
public class FilterListCommand implements Action {

    @Option(name = "--no-format", description = "Disable table rendered output", required = false, multiValued = false)
    boolean noFormat;

    @Reference
    private WebService webService;

    @Override
    public Object execute() throws Exception {
        ShellTable table = new ShellTable();
        table.column("Context");
        table.column("Name");
        table.column("Mappings");
        table.column("Class");
        table.column("Bundle").alignRight();
        // A negative service id is shown as an empty cell by Elements.service, as a negative
        // bundle id is by Elements.bundle.
        table.column("Service").alignRight();
        table.column("State");
        table.column("Message");

        for (WebElement filter : webService.getFilters()) {
            // Patterns are joined as they are with ", ", so an empty pattern adds an empty item:
            // ["/a", ""] shows as "/a, ".
            table.addRow().addContent(
                    Elements.path(filter),
                    Elements.text(filter.getName()),
                    String.join(", ", filter.getPatterns()),
                    Elements.text(filter.getClassName()),
                    Elements.bundle(filter),
                    Elements.service(filter),
                    filter.getState(),
                    Elements.text(filter.getMessage())
            );
        }
        // Formatting is on unless --no-format was given.
        table.print(System.out, !noFormat);
        return null;
    }

}
