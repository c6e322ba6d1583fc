/*
 * Checks a parsed get-template context before execution; its only rule is that a template location
 * is present, and otherwise it raises a ValidationException with a fixed message.
 */
package com.velrerix.tcruntime.instance.internal.gettemplate;

import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.ValidationException;

final class GetTemplateContextValidator implements ContextValidator<GetTemplateContext> {

    private static final String VALIDATION_MESSAGE = "Must specify location of template to install.";

    public void validate(GetTemplateContext context) throws ValidationException {
        validateTemplateLocation(context);
    }

    private void validateTemplateLocation(GetTemplateContext context) throws ValidationException {
        if (context.getTemplateLocation() == null) {
            throw new ValidationException(VALIDATION_MESSAGE);
        }
    }
}
