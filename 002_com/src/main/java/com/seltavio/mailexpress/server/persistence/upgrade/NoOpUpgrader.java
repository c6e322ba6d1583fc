/*
 * An IUpgrader that changes nothing in the database: it parses its two versions once, in the
 * constructor, and upgrade reports success. Version strings that are empty or not numeric make the
 * constructor throw NumberFormatException.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;

/**
 * A step that only moves the version on.
 */
public class NoOpUpgrader implements IUpgrader
{
	private final String description;
	private final PersistentStorageVersion upgradesFrom;
	private final PersistentStorageVersion upgradesTo;

	public NoOpUpgrader(final String pDescription, final String pUpgradesFrom, final String pUpgradesTo)
	{
		description = pDescription;
		upgradesFrom = new PersistentStorageVersion(pUpgradesFrom);
		upgradesTo = new PersistentStorageVersion(pUpgradesTo);
	}

	@Override
	public PersistentStorageVersion getUpgradesFrom()
	{
		return upgradesFrom;
	}

	@Override
	public PersistentStorageVersion getUpgradesTo()
	{
		return upgradesTo;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean upgrade(final IUpgradeEnvironment pEnvironment)
	{
		// The environment is ignored; the step only supplies its from and to versions.
		return true;
	}
}
