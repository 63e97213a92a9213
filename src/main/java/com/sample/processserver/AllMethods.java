package main.java.com.sample.processserver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

import main.java.com.sample.handler.CustomExceptionHandler;

import org.apache.log4j.Logger;

/**
 * Login check against users.properties and the list of deployed processes from
 * processes.properties (process definition id = BPMN2 classpath resource name).
 */
public class AllMethods {

    private static Logger logger = Logger.getLogger(AllMethods.class);

    /**
     * This function will check a user name and password against users.properties.
     * @param userName : name of user.
     * @param passWord : password of user.
     * @return : 0 when the login is rejected, 1 otherwise.
     */
    public int validateLogin(String userName, String passWord) {
        if (userName == null || passWord == null || passWord.isEmpty()) {
            return 0;
        }
        return passWord.equals(loadProperties("users.properties").getProperty(userName)) ? 1 : 0;
    }

    /**
     * This function will return the BPMN2 resource names of all processes.
     * @return : list of resource names.
     */
    public static ArrayList<String> getAllProcessName() {
        Properties processes = loadProperties("processes.properties");
        ArrayList<String> processNames = new ArrayList<String>();
        for (String processDefId : new TreeSet<String>(processes.stringPropertyNames())) {
            processNames.add(processes.getProperty(processDefId));
        }
        return processNames;
    }

    /**
     * This function will return all processes as a flat list, two entries a process: its
     * definition id, then its BPMN2 resource name.
     * @return : list of ids and names.
     */
    public static ArrayList<String> getAllProcessIdName() {
        Properties processes = loadProperties("processes.properties");
        ArrayList<String> processIdName = new ArrayList<String>();
        for (String processDefId : new TreeSet<String>(processes.stringPropertyNames())) {
            processIdName.add(processDefId);
            processIdName.add(processes.getProperty(processDefId));
        }
        return processIdName;
    }

    /**
     * This function will return the BPMN2 resource name of a process.
     * @param processDefId : process definition id.
     * @return : resource name, or null for an unknown id.
     */
    public static String getProcessNameFromProcessDefId(String processDefId) {
        return loadProperties("processes.properties").getProperty(processDefId);
    }

    private static Properties loadProperties(String resourceName) {
        Properties properties = new Properties();
        try {
            InputStream inputStream = AllMethods.class.getClassLoader().getResourceAsStream(resourceName);
            properties.load(inputStream);
            inputStream.close();
        } catch (Exception e) {
            CustomExceptionHandler.handleException(e);
        }
        logger.debug("Loaded " + resourceName + " : " + properties.stringPropertyNames());
        return properties;
    }
}
