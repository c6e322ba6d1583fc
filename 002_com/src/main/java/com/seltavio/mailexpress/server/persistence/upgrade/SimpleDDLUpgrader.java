package com.seltavio.mailexpress.server.persistence.upgrade;

import java.sql.SQLException;
import java.util.ResourceBundle;

/**
 * A step whose work is the "ddl" statements of its own bundle,
 * com.seltavio.mailexpress.server.persistence.upgrade.&lt;name&gt;.
 */
public class SimpleDDLUpgrader extends AbstractDatabaseUpgrader
{
	private static final String DDL_STATEMENTS = "ddl";

	private final ResourceBundle bundle;

	protected SimpleDDLUpgrader(final String pName)
	{
		this(ResourceBundle.getBundle(SimpleDDLUpgrader.class.getPackage().getName() + "." + pName));
	}

	private SimpleDDLUpgrader(final ResourceBundle pBundle)
	{
		super(pBundle);
		bundle = pBundle;
	}

	/**
	 * The step of the bundle of that name in this package.
	 */
	public static SimpleDDLUpgrader local(final String pName)
	{
		return new SimpleDDLUpgrader(pName);
	}

	@Override
	boolean performUpgrade() throws SQLException
	{
		executeTypedStatementSet(bundle, DDL_STATEMENTS, true);
		return true;
	}
}
