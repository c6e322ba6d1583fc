/*
 * Turns a templates directory into the set of templates it holds.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;

public interface TemplatesFactory {

    Templates create(File templatesDirectory);
}
