package main.java.com.sample.processserver;

import static main.java.com.sample.processserver.ServerFixture.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.jbpm.task.Status;
import org.jbpm.task.query.TaskSummary;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of TaskProcessServlet, one test a job, on the real engine, task server and database.
 */
public class TaskProcessServletTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void startedProcessWaitsInItsFirstTask() throws Exception {
        long instance = startProcess("com.sample.leave");
        TaskSummary task = personalTask("bob", instance, "File notice");
        assertNotNull(task);
        assertEquals(Status.Reserved, task.getStatus());
    }
}
