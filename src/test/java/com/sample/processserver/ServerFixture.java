/*
 * Brings the program up once per JVM in container order, then builds Mockito sessions and requests
 * for the tests to feed the servlets. start() creates the Bitronix pool from db.properties, runs
 * the task server listener and initializes TaskProcessServlet; send() and the helpers built on it
 * need start() to have run, while session() and request() do not. Attributes and parameters live
 * in plain maps, so whatever a servlet stores in a session the test reads back.
 */
package main.java.com.sample.processserver;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import bitronix.tm.resource.jdbc.PoolingDataSource;

import org.jbpm.process.audit.JPAProcessInstanceDbLog;
import org.jbpm.process.audit.ProcessInstanceLog;
import org.jbpm.task.query.TaskSummary;

/**
 * Starts the program once as the container does (the jdbc/jbpm pool of jetty-env.xml, the task
 * server listener, TaskProcessServlet.init()) on the tests' in-memory database, and sends it mock
 * requests.
 */
public class ServerFixture {

    static TaskProcessServlet taskServlet;
    static MainServlet mainServlet = new MainServlet();

    /**
     * Synchronized and guarded by taskServlet, so every test class may call it; only the first
     * call builds the pool and task server.
     */
    static synchronized void start() throws Exception {
        if (taskServlet != null) {
            return;
        }
        Properties db = new Properties();
        db.load(ServerFixture.class.getClassLoader().getResourceAsStream("db.properties"));
        PoolingDataSource pool = new PoolingDataSource();
        pool.setUniqueName("jdbc/jbpm");
        pool.setClassName("org.h2.jdbcx.JdbcDataSource");
        pool.setMaxPoolSize(10);
        // Lets pool connections take local transactions as well as JTA ones.
        pool.setAllowLocalTransactions(true);
        // H2's JdbcDataSource takes the keys URL and user; the values come from the same
        // db.properties that DBConnection reads.
        pool.getDriverProperties().put("URL", db.getProperty("url"));
        pool.getDriverProperties().put("user", db.getProperty("user"));
        pool.init();
        // The listener never reads its event, so passing null is enough.
        new TaskServerListener().contextInitialized(null);
        taskServlet = new TaskProcessServlet();
        taskServlet.init(mock(ServletConfig.class));
    }

    /** A session that keeps its attributes, logged in as user (null: not logged in). */
    static HttpSession session(String user) {
        HttpSession session = mock(HttpSession.class);
        Map<String, Object> attributes = new HashMap<String, Object>();
        // setAttribute is stubbed to write into the map and getAttribute to read from it; other
        // session methods, invalidate among them, do nothing.
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
        // Goes through the stub, so UserName reads back as user; with null, the HashMap keeps a
        // null value and getAttribute returns null.
        session.setAttribute("UserName", user);
        return session;
    }

    /** A request in session with the given parameters: name, value, name, value... */
    static HttpServletRequest request(HttpSession session, String... parameters) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        Map<String, String> map = new HashMap<String, String>();
        // Parameters pair up by position, so an odd count throws at parameters[i + 1]; a name not
        // given reads back as null.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        when(request.getParameter(anyString())).thenAnswer(i -> map.get(i.getArgument(0)));
        when(request.getSession()).thenReturn(session);
        when(request.getSession(anyBoolean())).thenReturn(session);
        // Each call gives a fresh dispatcher mock, so a forward does nothing and tests verify only
        // which page name was asked for.
        when(request.getRequestDispatcher(anyString())).thenReturn(mock(RequestDispatcher.class));
        return request;
    }

    static HttpServletRequest send(HttpSession session, String... parameters) throws Exception {
        HttpServletRequest request = request(session, parameters);
        // Throws NullPointerException unless start() has run.
        taskServlet.doPost(request, mock(HttpServletResponse.class));
        return request;
    }

    /** Starts a process through the servlet and returns the id of its new instance. */
    static long startProcess(String processDefId) throws Exception {
        send(session("alice"), "activity", "Start Process", "processDefId", processDefId,
                "processName", AllMethods.getProcessNameFromProcessDefId(processDefId));
        // The new instance is taken as the last log of the definition, which relies on the list
        // ending with the latest start.
        List<ProcessInstanceLog> logs = JPAProcessInstanceDbLog.findProcessInstances(processDefId);
        return logs.get(logs.size() - 1).getProcessInstanceId();
    }

    /** The task of a process instance in user's personal list, waiting up to 10 s for it. */
    static TaskSummary personalTask(String user, long processInstanceId, String name) throws Exception {
        // 100 tries 100 ms apart give about 10 s; a task must match both instance id and name,
        // else null is returned.
        for (int i = 0; i < 100; i++) {
            for (TaskSummary task : JbpmAPIUtil.getAssignedPersonalTasks(user)) {
                if (task.getProcessInstanceId() == processInstanceId && task.getName().equals(name)) {
                    return task;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
