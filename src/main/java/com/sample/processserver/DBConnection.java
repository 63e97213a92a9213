package main.java.com.sample.processserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Plain JDBC access to the database that the jBPM persistence units use; url, user and password
 * are read once from db.properties on the classpath.
 */
public class DBConnection {

    private static Properties settings;

    /**
     * This function will open a new connection to the jBPM database.
     * @return : the connection, to be closed by the caller.
     * @throws Exception
     */
    public static synchronized Connection getConnection() throws Exception {
        if (settings == null) {
            Properties properties = new Properties();
            properties.load(DBConnection.class.getClassLoader().getResourceAsStream("db.properties"));
            settings = properties;
        }
        return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
                settings.getProperty("password"));
    }
}
