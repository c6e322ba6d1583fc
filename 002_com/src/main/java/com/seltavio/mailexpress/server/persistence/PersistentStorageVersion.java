/*
 * An immutable dotted version whose parts are ints, with comparison, equality and hashing that
 * treat missing trailing parts as zero. The static methods read and write this version in a
 * one-column table of the same name. The table is qualified by schema when a schema is given.
 * getDatabaseVersion first checks the metadata for the table, so a database without it gives null
 * rather than a SQL error.
 */
package com.seltavio.mailexpress.server.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * A dotted version of the database ("1.0", "94.0"), compared part by part as numbers. The
 * database keeps its version in a table of its own, PersistentStorageVersion.
 */
public final class PersistentStorageVersion implements Comparable<PersistentStorageVersion>
{
	private static final String TABLE = "PersistentStorageVersion";

	/**
	 * One int per dotted token, e.g. " 94.0 " parses to {94, 0}. An empty or non-numeric token, as
	 * in "" or "1.x", makes parseInt throw NumberFormatException.
	 */
	private final int[] parts;

	public PersistentStorageVersion(final String pVersion)
	{
		String[] _tokens = pVersion.trim().split("\\.");
		parts = new int[_tokens.length];
		for (int i = 0; i < _tokens.length; i++)
		{
			parts[i] = Integer.parseInt(_tokens[i]);
		}
	}

	public PersistentStorageVersion(final PersistentStorageVersion pVersion)
	{
		// The parts are cloned, so the copy shares no array with its source.
		parts = pVersion.parts.clone();
	}

	/** Missing trailing parts count as zero, so 2 equals 2.0. */
	@Override
	public int compareTo(final PersistentStorageVersion pOther)
	{
		// Walks to the length of the longer version, padding with zero. Example: 1.10 against 1.9
		// compares 10 with 9 and gives a positive result, so the order is numeric, not textual.
		for (int i = 0; i < Math.max(parts.length, pOther.parts.length); i++)
		{
			int _c = Integer.compare(i < parts.length ? parts[i] : 0, i < pOther.parts.length ? pOther.parts[i] : 0);
			if (_c != 0)
			{
				return _c;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(final Object pOther)
	{
		// Agrees with compareTo, so "2" equals "2.0" even though their arrays differ.
		return (pOther instanceof PersistentStorageVersion) && (compareTo((PersistentStorageVersion) pOther) == 0);
	}

	@Override
	public int hashCode()
	{
		// Trailing zeros are dropped so that equal versions hash alike: {2} and {2, 0} both hash
		// as {2}, and "0" and "0.0" both hash an empty array.
		int _length = parts.length;
		while ((_length > 0) && (parts[_length - 1] == 0))
		{
			_length--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, _length));
	}

	@Override
	public String toString()
	{
		// Prints the parsed numbers, so "01.0" prints as "1.0" and "2" stays "2".
		StringBuilder _sb = new StringBuilder();
		for (int _part : parts)
		{
			_sb.append(_sb.length() == 0 ? "" : ".").append(_part);
		}
		return _sb.toString();
	}

	private static String table(final String pSchema)
	{
		// A null or empty schema gives the bare table name; otherwise the result is e.g.
		// "public.PersistentStorageVersion".
		return (pSchema == null || pSchema.isEmpty()) ? TABLE : pSchema + "." + TABLE;
	}

	/**
	 * The version stored in the database, or null where none is stored.
	 */
	public static PersistentStorageVersion getDatabaseVersion(final Connection pConnection, final String pSchema) throws SQLException
	{
		// Lists every table of the schema and matches the name without case, because unquoted
		// names can come back in another case (PostgreSQL folds them to lower case).
		try (ResultSet _tables = pConnection.getMetaData().getTables(null, pSchema, null, new String[] {"TABLE"}))
		{
			boolean _found = false;
			while (_tables.next())
			{
				_found |= TABLE.equalsIgnoreCase(_tables.getString("TABLE_NAME"));
			}
			if (!_found)
			{
				return null;
			}
		}
		// Only the first row is read; an empty table gives null.
		try (Statement _s = pConnection.createStatement(); ResultSet _rs = _s.executeQuery("SELECT version FROM " + table(pSchema)))
		{
			return _rs.next() ? new PersistentStorageVersion(_rs.getString(1)) : null;
		}
	}

	/**
	 * Stores the version as the database's only version row, creating the table where it is
	 * missing.
	 */
	public static void setDatabaseVersion(final Connection pConnection, final String pDBType, final PersistentStorageVersion pVersion,
			final String pSchema) throws SQLException
	{
		try (Statement _s = pConnection.createStatement())
		{
			// The delete empties the table so that, after the insert, exactly one row holds the
			// version.
			_s.execute("CREATE TABLE IF NOT EXISTS " + table(pSchema) + " (version VARCHAR(64) NOT NULL)");
			_s.execute("DELETE FROM " + table(pSchema));
		}
		try (PreparedStatement _ps = pConnection.prepareStatement("INSERT INTO " + table(pSchema) + " (version) VALUES (?)"))
		{
			// The toString form is stored, so the value parses back to an equal version.
			_ps.setString(1, pVersion.toString());
			_ps.executeUpdate();
		}
	}
}
