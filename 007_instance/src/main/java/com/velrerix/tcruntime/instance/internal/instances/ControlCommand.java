/*
 * Reports an instance's status as lines of text, in short and verbose form.
 */
package com.velrerix.tcruntime.instance.internal.instances;

import java.util.List;

public interface ControlCommand {

    List<String> status();

    List<String> verboseStatus();

}
