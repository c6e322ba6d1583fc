package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;

/**
 * One step of the database upgrade chain, from one version to the next.
 */
public interface IUpgrader
{
	PersistentStorageVersion getUpgradesFrom();

	PersistentStorageVersion getUpgradesTo();

	String getDescription();

	/**
	 * Runs the step; false when it failed.
	 */
	boolean upgrade(IUpgradeEnvironment pEnvironment);
}
