package com.adventnet.appmanager.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here.
 * Values are stored as they are, so the SQL to encode or decode a column is the column itself.
 */
public class DBQueryUtil {

    /** The SQL expression that reads a stored column as text. */
    public static String decodeToString(String column) {
        return column;
    }

    /** The SQL expression that stores a value (a literal or a ? parameter). */
    public static String encode(String value) {
        return value;
    }

    /** Escapes a value for the application's SQL text: single quotes are doubled. */
    public static String addEscapeSequence(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** The application keeps no catalogue of resource names here, so each resource is named by its id. */
    public static String getResourceNameFromIds(String ids) {
        return ids;
    }

    /** The report administrator's password, from the reportAdminPassword global setting. */
    public static String getReportAdminPassword() throws SQLException {
        try (Connection c = AMConnectionPool.getConnection();
                PreparedStatement ps = c.prepareStatement("select VALUE from AM_GLOBALCONFIG where NAME=?")) {
            ps.setString(1, "reportAdminPassword");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
