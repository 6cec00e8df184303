// Stand-in for the IRIS server, for machines where none runs: its SQL goes to an in-memory H2 database.
package com.intersystems.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;

public class IRISConnection extends JdbcConnection {

    IRISConnection(String h2Url, Properties info) throws SQLException {
        super(h2Url, info, info.getProperty("user"), info.getProperty("password"), false);
    }
}
