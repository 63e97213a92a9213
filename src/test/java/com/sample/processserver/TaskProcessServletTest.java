/*
 * Runs TaskProcessServlet's activities through ServerFixture.send on one shared engine, task
 * server and database, and reads the outcome from session attributes and the jBPM audit log.
 * Instances from earlier tests remain, so each test starts its own and filters lists by their ids
 * through instanceIds and groupTaskId. Results that pass through the task server are polled for
 * rather than read once.
 */
package main.java.com.sample.processserver;

import static main.java.com.sample.processserver.ServerFixture.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.drools.runtime.process.ProcessInstance;
import org.jbpm.process.audit.JPAProcessInstanceDbLog;
import org.jbpm.process.audit.ProcessInstanceLog;
import org.jbpm.task.Status;
import org.jbpm.task.query.TaskSummary;
import org.jbpm.task.service.TaskClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The jobs of TaskProcessServlet, one test a job, on the real engine, task server and database.
 */
public class TaskProcessServletTest {

    /**
     * Runs before any test so that send() finds an initialized servlet.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void listsEveryProcessWithItsResource() throws Exception {
        HttpSession session = session("alice");
        HttpServletRequest request = send(session, "activity", "Initiate");
        // ProcessParam is the flat id, resource list of processes.properties, ordered by
        // definition id.
        assertEquals(Arrays.asList("com.sample.expense", "expenseClaim.bpmn", "com.sample.leave", "leaveNotice.bpmn"),
                session.getAttribute("ProcessParam"));
        Mockito.verify(request).getRequestDispatcher("processInitiate.jsp");
    }

    @Test
    public void startedProcessWaitsInItsFirstTask() throws Exception {
        long instance = startProcess("com.sample.leave");
        // The test expects the leave process to wait in File notice, already reserved for bob
        // rather than offered to a group.
        TaskSummary task = personalTask("bob", instance, "File notice");
        assertNotNull(task);
        assertEquals(Status.Reserved, task.getStatus());
    }

    @Test
    public void groupTaskIsClaimedWorkedAndCompletedIntoTheNextTask() throws Exception {
        long instance = startProcess("com.sample.expense");
        HttpSession alice = session("alice");
        // Polls up to 100 task lists for this instance's group task.
        long taskId = groupTaskId(alice, instance, 100);
        ArrayList<?> groupTasks = (ArrayList<?>) alice.getAttribute("GroupTaskDetail");
        int at = groupTasks.indexOf(taskId);
        // In GroupTaskDetail a task spans seven entries: id, name, description and group, then one
        // not checked here, then status and process instance id; indexOf finds the start of this
        // task's block.
        assertEquals(Arrays.asList(taskId, "Check claim", "Check the receipts of the claim", "clerks"),
                groupTasks.subList(at, at + 4));
        assertEquals(Arrays.asList(Status.Ready, instance), groupTasks.subList(at + 5, at + 7));

        send(alice, "activity", "Claim Task", "taskId", "" + taskId);
        // One try is enough: right after the claim the task must already be gone from the group
        // list.
        assertEquals(-1, groupTaskId(alice, instance, 1));
        assertEquals(Status.Reserved, personalTask("alice", instance, "Check claim").getStatus());

        // Start, stop and start again move the task Reserved to InProgress to Reserved to
        // InProgress before Complete.
        send(alice, "activity", "Start Task", "taskId", "" + taskId);
        assertEquals(Status.InProgress, personalTask("alice", instance, "Check claim").getStatus());
        send(alice, "activity", "Stop Task", "taskId", "" + taskId);
        assertEquals(Status.Reserved, personalTask("alice", instance, "Check claim").getStatus());
        send(alice, "activity", "Start Task", "taskId", "" + taskId);
        send(alice, "activity", "Complete", "taskId", "" + taskId);
        assertEquals(Status.Completed, personalTask("alice", instance, "Check claim").getStatus());
        // Completing the first task moves the instance on, and the test expects its next task
        // reserved for carol.
        assertEquals(Status.Reserved, personalTask("carol", instance, "Approve claim").getStatus());
    }

    @Test
    public void reassignDelegatesToTheNewUserAndWithoutOneReleasesToTheGroup() throws Exception {
        long instance = startProcess("com.sample.expense");
        HttpSession alice = session("alice");
        long taskId = groupTaskId(alice, instance, 100);
        send(alice, "activity", "Claim Task", "taskId", "" + taskId);
        // Without a newUser parameter the servlet reads null, and the test expects the task back
        // in the group list under the same id.
        send(alice, "activity", "Reassign", "taskId", "" + taskId);
        assertEquals(taskId, groupTaskId(alice, instance, 1));

        send(alice, "activity", "Claim Task", "taskId", "" + taskId);
        // With newUser set the task must show in carol's personal list and no longer in alice's.
        send(alice, "activity", "Reassign", "taskId", "" + taskId, "newUser", "carol");
        assertNotNull(personalTask("carol", instance, "Check claim"));
        assertFalse(owns("alice", taskId));
    }

    @Test
    public void statusReportAndDiagramShowTheInstance() throws Exception {
        long instance = startProcess("com.sample.leave");
        long taskId = personalTask("bob", instance, "File notice").getId();
        HttpSession session = session("bob");

        send(session, "activity", "Status");
        // ProcessDetail also holds logs from other tests, so only this instance's id is picked
        // out.
        assertEquals(Arrays.asList(instance), instanceIds(session, "ProcessDetail", instance));

        // The report keeps procId as the string sent; in ProcessDetailReport entries 0 and 1 are
        // task id and name, 3 and 4 owner and status, and entry 2 is not checked.
        send(session, "activity", "ReportStatus", "procId", "" + instance);
        assertEquals("" + instance, session.getAttribute("ProcIdReportStatus"));
        assertEquals(Arrays.asList(taskId, "File notice"), ((List<?>) session.getAttribute("ProcessDetailReport")).subList(0, 2));
        assertEquals(Arrays.asList("bob", Status.Reserved), ((List<?>) session.getAttribute("ProcessDetailReport")).subList(3, 5));

        send(session, "activity", "GraphicalStatus", "procId", "" + instance);
        assertEquals("leaveNotice.bpmn", session.getAttribute("ProcessNameGraphicalStatus"));
        // The resource name is found from the instance's definition id; the four integers are
        // compared exactly as the servlet stores them.
        assertEquals(Arrays.asList(110, 40, 58, 120), session.getAttribute("ProcessDetailGraphical"));
    }

    @Test
    public void stoppedInstanceLeavesTheStopListAndItsTaskEnds() throws Exception {
        long stopped = startProcess("com.sample.leave");
        // A second instance of the same definition shows that stopping removes only the named one.
        long kept = startProcess("com.sample.leave");
        HttpSession session = session("bob");
        send(session, "activity", "Process Details For Stop Action", "processDefId", "com.sample.leave");
        // instanceIds keeps the attribute's order, so this also checks that the earlier instance
        // is listed first.
        assertEquals(Arrays.asList(stopped, kept), instanceIds(session, "ProcessDetailStop", stopped, kept));

        send(session, "activity", "Stop Process", "processInstId", "" + stopped, "processDefId", "com.sample.leave");
        send(session, "activity", "Process Details For Stop Action", "processDefId", "com.sample.leave");
        assertEquals(Arrays.asList(kept), instanceIds(session, "ProcessDetailStop", stopped, kept));
        send(session, "activity", "Status");
        for (ProcessInstanceLog log : (List<ProcessInstanceLog>) session.getAttribute("ProcessDetail")) {
            if (log.getProcessInstanceId() == stopped) {
                assertEquals(ProcessInstance.STATE_ABORTED, log.getStatus());
            }
        }
        // Reads the task again up to 100 times, 100 ms apart, until its status leaves Reserved.
        for (int i = 0; i < 100 && personalTask("bob", stopped, "File notice").getStatus() == Status.Reserved; i++) {
            Thread.sleep(100);
        }
        assertEquals(Status.Exited, personalTask("bob", stopped, "File notice").getStatus());
    }

    @Test
    public void deletedInstanceLeavesTheDeleteAndStatusLists() throws Exception {
        long deleted = startProcess("com.sample.leave");
        long kept = startProcess("com.sample.leave");
        HttpSession session = session("bob");
        send(session, "activity", "Process Details For Delete Action", "processDefId", "com.sample.leave");
        assertEquals(Arrays.asList(deleted, kept), instanceIds(session, "ProcessDetailDelete", deleted, kept));

        send(session, "activity", "Delete Process", "processInstId", "" + deleted, "processDefId", "com.sample.leave");
        send(session, "activity", "Process Details For Delete Action", "processDefId", "com.sample.leave");
        assertEquals(Arrays.asList(kept), instanceIds(session, "ProcessDetailDelete", deleted, kept));
        send(session, "activity", "Status");
        assertEquals(Arrays.asList(kept), instanceIds(session, "ProcessDetail", deleted, kept));
        // Deleting also leaves no node instance logs for the deleted instance.
        assertTrue(JPAProcessInstanceDbLog.findNodeInstances(deleted).isEmpty());
    }

    @Test
    public void taskActionWithoutATaskIdLeavesNoTransactionOpen() throws Exception {
        long instance = startProcess("com.sample.leave");
        long taskId = personalTask("bob", instance, "File notice").getId();

        HttpSession bob = session("bob");
        // The empty id goes first, so anything it left open would surface in the valid Start Task
        // that follows, which must still reach InProgress.
        send(bob, "activity", "Start Task", "taskId", "");
        send(bob, "activity", "Start Task", "taskId", "" + taskId);
        assertEquals(Status.InProgress, personalTask("bob", instance, "File notice").getStatus());
    }

    @Test
    public void processMissingFromTheFirstLoadedKnowledgeBaseStarts() throws Exception {
        // Clears JbpmAPIUtil's static kbase and loadedProcessNames by reflection and reloads only
        // leaveNotice.bpmn, so com.sample.expense is not in the knowledge base when it is started.
        Field kbase = JbpmAPIUtil.class.getDeclaredField("kbase");
        kbase.setAccessible(true);
        kbase.set(null, null);
        Field loaded = JbpmAPIUtil.class.getDeclaredField("loadedProcessNames");
        loaded.setAccessible(true);
        loaded.set(null, new TreeSet<String>());
        JbpmAPIUtil.readKnowledgeBase(new ArrayList<String>(Arrays.asList("leaveNotice.bpmn")));
        long instance = startProcess("com.sample.expense");
        // The audit log must show the expense definition, and GraphicalStatus must still map it to
        // expenseClaim.bpmn.
        assertEquals("com.sample.expense", JPAProcessInstanceDbLog.findProcessInstance(instance).getProcessId());
        HttpSession carol = session("carol");
        send(carol, "activity", "GraphicalStatus", "procId", "" + instance);
        assertEquals("expenseClaim.bpmn", carol.getAttribute("ProcessNameGraphicalStatus"));
    }

    @Test
    public void taskListConnectsOnceTheTaskServerIsReachable() throws Exception {
        Field client = JbpmAPIUtil.class.getDeclaredField("client");
        Field port = JbpmAPIUtil.class.getDeclaredField("port");
        client.setAccessible(true);
        port.setAccessible(true);
        // Keeps the working client to close later, then clears the field and calls connect() with
        // the port at 9124 instead of 9123, before setting it back.
        JbpmAPIUtil.connect();
        TaskClient connected = (TaskClient) client.get(null);
        client.set(null, null);
        port.set(null, 9124);
        JbpmAPIUtil.connect();
        port.set(null, 9123);
        // From here the client the test opened is closed and the port is back at 9123; the
        // Tasklist below must still fill TaskDetail.
        connected.disconnect();

        HttpSession bob = session("bob");
        send(bob, "activity", "Tasklist");
        assertNotNull(bob.getAttribute("TaskDetail"));
    }

    /** The ids of the session attribute's process instance logs that are among ids. */
    private static List<Long> instanceIds(HttpSession session, String attribute, Long... ids) {
        // Keeps the attribute's order and skips instances not named; ids are boxed, so contains
        // compares with Long.equals.
        List<Long> found = new ArrayList<Long>();
        for (ProcessInstanceLog log : (List<ProcessInstanceLog>) session.getAttribute(attribute)) {
            if (Arrays.asList(ids).contains(log.getProcessInstanceId())) {
                found.add(log.getProcessInstanceId());
            }
        }
        return found;
    }

    /** Lists the session user's tasks, up to tries times, until instance's group task is there: its id, or -1. */
    private static long groupTaskId(HttpSession session, long instance, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            send(session, "activity", "Tasklist");
            List<?> groupTasks = (List<?>) session.getAttribute("GroupTaskDetail");
            // Steps by seven, one block a task, comparing the instance id at offset 6 and
            // returning the task id at offset 0.
            for (int at = 0; at < groupTasks.size(); at += 7) {
                if (groupTasks.get(at + 6).equals(instance)) {
                    return (Long) groupTasks.get(at);
                }
            }
            // With tries at 100 this waits about 10 s in all; with 1 the list is checked once.
            Thread.sleep(100);
        }
        return -1;
    }

    private static boolean owns(String user, long taskId) {
        // True only if taskId is among the user's personal tasks, whatever their status.
        for (TaskSummary task : JbpmAPIUtil.getAssignedPersonalTasks(user)) {
            if (task.getId() == taskId) {
                return true;
            }
        }
        return false;
    }
}
