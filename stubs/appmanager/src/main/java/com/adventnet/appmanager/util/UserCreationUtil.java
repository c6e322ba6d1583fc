package com.adventnet.appmanager.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.mindrot.jbcrypt.BCrypt;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. Passwords are migrated to bcrypt. */
public class UserCreationUtil {

    public enum ROLES {
        ADMIN, ENTERPRISEADMIN, DELEGATEDADMIN, OPERATOR, USERS
    }

    public static boolean isPasswordMigrationNeeded(String algorithm) {
        return !"bcrypt".equalsIgnoreCase(algorithm);
    }

    /** Stores the user's password as a bcrypt hash. */
    public static void migrateUserPassword(Connection connection, String userName, String password) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE AM_UserPasswordTable SET PASSWORD=?, ALGORITHM=?, SALT=NULL WHERE UPPER(USERNAME)=?")) {
            ps.setString(1, BCrypt.hashpw(password, BCrypt.gensalt()));
            ps.setString(2, "bcrypt");
            ps.setString(3, userName.toUpperCase());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
