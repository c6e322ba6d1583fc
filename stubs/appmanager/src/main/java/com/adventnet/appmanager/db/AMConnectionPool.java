package com.adventnet.appmanager.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here.
 * The application's database connections: to the database that the system properties pg.url,
 * pg.user and pg.password name (by default PostgreSQL on 127.0.0.1).
 */
public class AMConnectionPool {

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres"),
                System.getProperty("pg.user", "postgres"), System.getProperty("pg.password", ""));
    }
}
