package main.java.com.sample.processserver;

import javax.persistence.Persistence;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import main.java.com.sample.handler.CustomExceptionHandler;

import org.apache.log4j.Logger;
import org.drools.SystemEventListenerFactory;
import org.jbpm.task.service.TaskService;
import org.jbpm.task.service.TaskServiceSession;
import org.jbpm.task.service.mina.MinaTaskServer;

/**
 * Starts the human task server (port 9123) with the users and groups of roles.properties before
 * the servlets are loaded, and stops it with the webapp.
 */
public class TaskServerListener implements ServletContextListener {

    private static Logger logger = Logger.getLogger(TaskServerListener.class);
    private MinaTaskServer taskServer;

    /**
     * This function will start the human task server.
     * @param event : the webapp's start.
     */
    public void contextInitialized(ServletContextEvent event) {
        try {
            TaskService taskService = new TaskService(Persistence.createEntityManagerFactory("org.jbpm.task"),
                    SystemEventListenerFactory.getSystemEventListener());
            TaskServiceSession taskSession = taskService.createSession();
            JbpmAPIUtil.addGroupUser(taskSession, taskService);
            taskSession.dispose();
            taskServer = new MinaTaskServer(taskService);
            taskServer.start();
            logger.info("Task server started");
        } catch (Exception e) {
            CustomExceptionHandler.handleException(e);
        }
    }

    /**
     * This function will stop the human task server.
     * @param event : the webapp's stop.
     */
    public void contextDestroyed(ServletContextEvent event) {
        try {
            taskServer.stop();
        } catch (Exception e) {
            CustomExceptionHandler.handleException(e);
        }
    }
}
