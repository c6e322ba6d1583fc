package com.adventnet.appmanager.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.adventnet.appmanager.db.AMConnectionPool;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. */
public class UserUtil {

    private static final Logger AUDIT = Logger.getLogger("com.adventnet.appmanager.audit");
    private static final Set<String> OUTSIDE_BUSINESS_HOURS = ConcurrentHashMap.newKeySet();

    /** A user name is not empty and holds none of the characters < > " ' % ; ( ) & + \ or controls. */
    public static boolean isValidUserName(String userName) {
        return userName != null && !userName.trim().isEmpty() && userName.chars().noneMatch(
                ch -> Character.isISOControl(ch) || "<>\"'%;()&+\\".indexOf(ch) >= 0);
    }

    public static String getUserDirectoryForUserName(String userName) {
        return "users" + File.separator + userName;
    }

    public static boolean isValidEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The names of the user groups with the given comma-separated ids. */
    public static String getUserGroupNameForIds(String ids) {
        List<String> names = new ArrayList<String>();
        try (Connection c = AMConnectionPool.getConnection();
                PreparedStatement ps = c.prepareStatement("select GROUPNAME from AM_USERGROUP_CONFIG where GROUPID=?")) {
            for (String id : ids.split(",")) {
                ps.setLong(1, Long.parseLong(id.trim()));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return String.join(", ", names);
    }

    public static void auditForFirstLoginUserCreation(Properties details) {
        AUDIT.info("User created on first login: " + details);
    }

    public static void removeUserFromBusinessHoursCache(String userName) {
        OUTSIDE_BUSINESS_HOURS.remove(userName);
    }

    public static void addUserToBusinessHoursCache(String userName) {
        OUTSIDE_BUSINESS_HOURS.add(userName);
    }
}
