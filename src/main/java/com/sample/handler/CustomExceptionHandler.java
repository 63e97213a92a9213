package main.java.com.sample.handler;

import org.apache.log4j.Logger;

/**
 * Common handling of the exceptions caught by the servlets and utilities: each one is logged with
 * its stack trace and the caller goes on.
 */
public class CustomExceptionHandler {

    private static Logger logger = Logger.getLogger(CustomExceptionHandler.class);

    /**
     * Logs the exception with its stack trace.
     * @param e : the exception caught.
     */
    public static void handleException(Exception e) {
        logger.error(e.getMessage(), e);
    }
}
