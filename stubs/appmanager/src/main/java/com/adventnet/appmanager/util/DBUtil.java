package com.adventnet.appmanager.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.appmanager.db.AMConnectionPool;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. */
public class DBUtil {

    private static final Map<String, String> USER_IDS = new ConcurrentHashMap<String, String>();

    private static String query(String sql, String value) {
        try (Connection c = AMConnectionPool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The super administrator is the first user, the one with USERID 1. */
    public static boolean isSuperAdmin(String userName) {
        return userName != null
                && "1".equals(query("select USERID from AM_UserPasswordTable where UPPER(USERNAME)=?", userName.toUpperCase()));
    }

    /** Caches the id of a user. */
    public static void updateUserMapping(String userName, String userId) {
        USER_IDS.put(userName, userId);
    }

    public static boolean getGlobalConfigValueasBoolean(String name) {
        return Boolean.parseBoolean(query("select VALUE from AM_GLOBALCONFIG where NAME=?", name));
    }
}
