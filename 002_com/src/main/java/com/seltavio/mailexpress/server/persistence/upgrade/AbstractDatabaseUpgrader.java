package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step that changes the database. Its bundle holds its versions (UpgradesFrom, UpgradesTo), its
 * Description and its statements, per statement set and database type:
 * {@code <set>.<dbType>.1}, {@code <set>.<dbType>.2}, ...
 */
public abstract class AbstractDatabaseUpgrader implements IUpgrader
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDatabaseUpgrader.class);

	private final PersistentStorageVersion upgradesFrom;
	private final PersistentStorageVersion upgradesTo;
	private final String description;
	private IUpgradeEnvironment environment;

	protected AbstractDatabaseUpgrader(final ResourceBundle pBundle)
	{
		upgradesFrom = new PersistentStorageVersion(pBundle.getString("UpgradesFrom"));
		upgradesTo = new PersistentStorageVersion(pBundle.getString("UpgradesTo"));
		description = pBundle.getString("Description");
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
		environment = pEnvironment;
		try
		{
			return performUpgrade();
		}
		catch (SQLException pE)
		{
			LOGGER.error("Upgrade from " + upgradesFrom + " to " + upgradesTo + " failed", pE);
			return false;
		}
	}

	/**
	 * Does the step's work on {@link #getConnection()}.
	 */
	abstract boolean performUpgrade() throws SQLException;

	protected Connection getConnection()
	{
		return environment.getConnection();
	}

	/**
	 * Runs, in order, the statements of a set stored in the bundle for the database's type. With
	 * pFailOnError a failing statement stops the set and its error is thrown; without it the
	 * error is logged and the next statement runs.
	 */
	protected void executeTypedStatementSet(final ResourceBundle pBundle, final String pSet, final boolean pFailOnError) throws SQLException
	{
		String _prefix = pSet + "." + environment.getDBHandler().getDBType() + ".";
		for (int i = 1; pBundle.containsKey(_prefix + i); i++)
		{
			String _sql = pBundle.getString(_prefix + i);
			LOGGER.debug("Executing statement: " + _sql);
			try (Statement _statement = getConnection().createStatement())
			{
				_statement.execute(_sql);
			}
			catch (SQLException pE)
			{
				if (pFailOnError)
				{
					throw pE;
				}
				LOGGER.warn("Statement failed: " + _sql, pE);
			}
		}
	}
}
