package main.java.com.sample.processserver;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Plain JDBC access to the database that the jBPM persistence units use; url, user and password
 * are read from db.properties on the classpath.
 */
public class DBConnection {

    /**
     * This function will open a new connection to the jBPM database.
     * @return : the connection, to be closed by the caller.
     * @throws Exception
     */
    public static Connection getConnection() throws Exception {
        Properties properties = new Properties();
        InputStream inputStream = DBConnection.class.getClassLoader().getResourceAsStream("db.properties");
        try {
            properties.load(inputStream);
        } finally {
            inputStream.close();
        }
        return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
                properties.getProperty("password"));
    }
}
