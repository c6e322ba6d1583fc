/*
 * Rejects a list context whose explicitly given instance directory does not exist. When no
 * directory was given, nothing is checked and the default directory is accepted as is.
 */
package com.velrerix.tcruntime.instance.internal.list;

import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.ValidationException;

import java.io.File;

final class ListContextValidator implements ContextValidator<ListContext> {

    private static final String INSTANCE_DIRECTORY_MESSAGE = "Instance directory '%s' does not exist";

    /**
     * {@inheritDoc}
     */
    public void validate(ListContext context) throws ValidationException {
        validateInstanceDirectory(context);
    }

    private void validateInstanceDirectory(ListContext context) throws ValidationException {
        if (context.hasInstanceDirectory()) {
            File instanceDirectory = context.getInstanceDirectory();
            if (!instanceDirectory.exists()) {
                // The absolute path is reported so that a relative argument shows where it was
                // resolved.
                String message = String.format(INSTANCE_DIRECTORY_MESSAGE, instanceDirectory.getAbsolutePath());
                throw new ValidationException(message);
            }
        }
    }
}
