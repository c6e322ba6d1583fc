package com.velrerix.tcruntime.instance.internal.upgrade;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;

/**
 * One step of upgrading an instance.
 */
interface UpgradeStep {

    void perform(UpgradeContext upgradeContext) throws CommandExecutionFailedException;
}
