/*
 * Drives a jBPM workflow engine from web requests. At startup it opens a JTA user transaction,
 * builds a stateful knowledge session for the process names that AllMethods returns, routes "Human
 * Task" work items to a task handler, connects that handler and commits. Each GET or POST goes to
 * processRequest, which picks a branch by the "activity" request parameter, calls JbpmAPIUtil,
 * stores results in the HTTP session under fixed attribute names, and forwards either to a JSP or
 * back to this servlet with another activity. Branches that start a process, or start, stop or
 * complete a task, run the call in their own user transaction and roll back in a finally block if
 * it is still open. Exceptions go to CustomExceptionHandler instead of being rethrown.
 */
package main.java.com.sample.processserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import main.java.com.sample.handler.CustomExceptionHandler;

import org.apache.log4j.Logger;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.logger.KnowledgeRuntimeLoggerFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.jbpm.process.audit.JPAWorkingMemoryDbLogger;
import org.jbpm.process.audit.ProcessInstanceLog;
import org.jbpm.process.workitem.wsht.CommandBasedWSHumanTaskHandler;
import org.jbpm.task.query.TaskSummary;

public class TaskProcessServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(TaskProcessServlet.class);

    @Override
    public void init() throws ServletException
    {
        super.init();
        // Declared before the try so that the finally block can close the logger and roll back the
        // transaction even when a step fails partway through.
        UserTransaction ut = null;
        KnowledgeRuntimeLogger runtimeLogger = null;
        try
        {
            ut =
                    (UserTransaction)new InitialContext().lookup(
                            "java:comp/UserTransaction");
            // Session creation, handler registration and connect all run inside this one
            // transaction, which is committed further down.
            ut.begin();
            ArrayList<String> processNames = AllMethods.getAllProcessName();
            StatefulKnowledgeSession ksession =
                    JbpmAPIUtil.createSession(processNames);
            // Writes the session's runtime events to the file "testlog", flushing on a 1000 ms
            // interval; it is closed in finally, so it records only what happens during init.
            runtimeLogger =
                    KnowledgeRuntimeLoggerFactory.newThreadedFileLogger(ksession, "testlog", 1000);
            CommandBasedWSHumanTaskHandler taskHandler =
                    new CommandBasedWSHumanTaskHandler(ksession);
            // Work items of type "Human Task" in running processes are passed to this handler, so
            // the name must match the work item name the process definitions use.
            ksession.getWorkItemManager().
              registerWorkItemHandler("Human Task", taskHandler);
            // Attaches to the session and records process events as audit log entries, the
            // ProcessInstanceLog records that the status branches read; it is disposed only after
            // a successful commit.
            JPAWorkingMemoryDbLogger dbLogger =
                    new JPAWorkingMemoryDbLogger(ksession);
            taskHandler.connect();
            // After commit the status is STATUS_NO_TRANSACTION, so the rollbackIfActive call in
            // finally does nothing on success.
            ut.commit();
            dbLogger.dispose();
        }
        catch (Exception e)
        {
            CustomExceptionHandler.handleException(e);
        }
        finally
        {
            if (runtimeLogger != null)
            {
                runtimeLogger.close();
            }
            // If any step threw before commit, the transaction started above is still bound to the
            // thread and is rolled back here.
            rollbackIfActive(ut);
        }
    }

    /**
     * Rolls back the transaction that a failed request or init left bound to this thread.
     * @param ut : the user transaction, or null if it was never looked up.
     */
    private static void rollbackIfActive(UserTransaction ut)
    {
        try
        {
            // Rollback is skipped when no transaction is bound: for example after a successful
            // commit, or when begin was never reached. Any error from rollback goes to the handler
            // and is not thrown, so it cannot replace the caller's exception from a finally block.
            if (ut != null && ut.getStatus() != Status.STATUS_NO_TRANSACTION)
            {
                ut.rollback();
            }
        }
        catch (Exception e)
        {
            CustomExceptionHandler.handleException(e);
        }
    }

    protected void processRequest(HttpServletRequest request,
                                  HttpServletResponse response) throws
      ServletException,
      IOException
    {
        try
        {
            response.setContentType("text/html;charset=UTF-8");
            // Passing false means no new session is created, so session is null when the client
            // has none, and every branch that reads or writes session attributes needs an existing
            // session.
            HttpSession session = request.getSession(false);

            RequestDispatcher rD = null;
            // A missing or unknown activity matches no branch, so only the content type is set and
            // nothing is forwarded.
            String activity = request.getParameter("activity");
            logger.info("Value of activity is : " + activity);
            // Calling equals on the constant keeps a null activity from throwing.
            if ("Initiate".equals(activity))
            {
                ArrayList<String> processParam =
                    AllMethods.getAllProcessIdName();
                session.setAttribute("ProcessParam", processParam);
                rD = request.getRequestDispatcher("processInitiate.jsp");

                rD.forward(request, response);

            }
            else if ("Start Process".equals(activity))
            {
                String processName = request.getParameter("processName");
                String processDefId = request.getParameter("processDefId");
                logger.info("Value of Process Name  is : " + processName);
                logger.info("Value of Process Def Id  is : " + processDefId);
                UserTransaction ut =
                        (UserTransaction)new InitialContext().lookup(
                                "java:comp/UserTransaction");
                ut.begin();
                try
                {
                    // If this throws, commit is skipped, the finally block rolls back, and the
                    // exception reaches the outer catch without any forward.
                    JbpmAPIUtil.initiateProcess(processName, processDefId);
                    ut.commit();
                }
                finally
                {
                    rollbackIfActive(ut);
                }
                // The page is shown again with whatever ProcessParam list an earlier Initiate
                // request left in the session.
                rD = request.getRequestDispatcher("processInitiate.jsp");

                rD.forward(request, response);
            }
            else if ("Process Details For Stop Action".equals(activity))
            {
                String processDefId = request.getParameter("processDefId");
                // Loads the instances of the given definition that can be stopped; the JSP reads
                // them from the session attribute ProcessDetailStop.
                List<ProcessInstanceLog> processDetailTermination =
                    JbpmAPIUtil.
                    getProcessInstanceStop(processDefId);
                session.setAttribute("ProcessDetailStop",
                                     processDetailTermination);
                rD = request.getRequestDispatcher("stopProcess.jsp");

                rD.forward(request, response);
            }
            else if ("Process Details For Delete Action".equals(activity))
            {
                String processDefId = request.getParameter("processDefId");
                List<ProcessInstanceLog> processDetailDelete =
                    JbpmAPIUtil.
                    getProcessInstanceDelete(processDefId);
                session.setAttribute("ProcessDetailDelete",
                                     processDetailDelete);
                rD = request.getRequestDispatcher("deleteProcess.jsp");

                rD.forward(request, response);
            }
            else if ("Stop Process".equals(activity))
            {

                String processInstanceId =
                    request.getParameter("processInstId");

                // Long.parseLong throws NumberFormatException for a missing or non-numeric id;
                // that exception ends up in the outer catch.
                JbpmAPIUtil.abortProcessInstance(Long.parseLong(processInstanceId));
                // Forwarding through the servlet reloads the stop list; parameters in the forward
                // path take precedence, so activity changes while processDefId from the original
                // request stays available.
                rD =
 request.getRequestDispatcher("/TaskProcessServlet?activity=Process Details For Stop Action");
                rD.forward(request, response);

            }
            else if ("Delete Process".equals(activity))
            {
                String processInstanceId =
                    request.getParameter("processInstId");

                // Unlike abort, the delete call takes the instance id as the raw string.
                JbpmAPIUtil.deleteProcessinstance(processInstanceId);
                rD =
 request.getRequestDispatcher("/TaskProcessServlet?activity=Process Details For Delete Action");
                rD.forward(request, response);

            }


            else if ("Tasklist".equals(activity))
            {
                // The user name comes from the session attribute UserName, not from a request
                // parameter, so it must be set before the task list is requested.
                String user = (String)session.getAttribute("UserName");
                List<TaskSummary> personalTasks =
                    JbpmAPIUtil.getAssignedPersonalTasks(user);

                session.setAttribute("TaskDetail", personalTasks);
                // Group tasks are stored separately so the frame page can show them apart from
                // personal tasks.
                ArrayList<Object> groupTasks =
                    JbpmAPIUtil.getAssignedGroupTasks(user);
                session.setAttribute("GroupTaskDetail", groupTasks);
                rD =
 request.getRequestDispatcher("taskListFrame.jsp");
                rD.forward(request, response);

            }
            else if ("Start Task".equals(activity))
            {
                UserTransaction ut =
                        (UserTransaction)new InitialContext().lookup(
                                "java:comp/UserTransaction");
                ut.begin();
                try
                {
                    String user = (String)session.getAttribute("UserName");
                    // Parsing inside the try means a bad taskId leaves the transaction
                    // uncommitted, and the finally block then rolls it back.
                    long taskId = Long.parseLong(request.getParameter("taskId"));
                    JbpmAPIUtil.startTask(taskId, user);
                    ut.commit();
                }
                finally
                {
                    rollbackIfActive(ut);
                }
                // After the task changes state, the Tasklist branch runs again so that the session
                // holds fresh task lists.
                rD = request.getRequestDispatcher("/TaskProcessServlet?activity=Tasklist");
                rD.forward(request, response);

            }
            else if ("Stop Task".equals(activity))
            {
                UserTransaction ut =
                        (UserTransaction)new InitialContext().lookup(
                                "java:comp/UserTransaction");
                ut.begin();
                try
                {
                    String user = (String)session.getAttribute("UserName");
                    // Same transaction pattern as Start Task: parse, call, commit; on any failure
                    // the finally block rolls back.
                    long taskId = Long.parseLong(request.getParameter("taskId"));
                    JbpmAPIUtil.stopTask(taskId, user);
                    ut.commit();
                }
                finally
                {
                    rollbackIfActive(ut);
                }
                rD =
 request.getRequestDispatcher("/TaskProcessServlet?activity=Tasklist");
                rD.forward(request, response);

            }
            else if ("Complete".equals(activity))
            {
                UserTransaction ut =
                        (UserTransaction)new InitialContext().lookup(
                                "java:comp/UserTransaction");
                ut.begin();
                try
                {
                    String user = (String)session.getAttribute("UserName");
                    long taskId = Long.parseLong(request.getParameter("taskId"));
                    // The task is completed under the session user; the commit makes the
                    // completion permanent before the task list is reloaded.
                    JbpmAPIUtil.completeTask(taskId, user);
                    ut.commit();
                }
                finally
                {
                    rollbackIfActive(ut);
                }
                rD =
 request.getRequestDispatcher("/TaskProcessServlet?activity=Tasklist");
                rD.forward(request, response);
            }
            else if ("Reassign".equals(activity))
            {

                String taskId = request.getParameter("taskId");
                String newUser = request.getParameter("newUser");
                // Reassign runs without a user transaction of its own; the session user is passed
                // along with the target user.
                JbpmAPIUtil.assignTask(Long.parseLong(taskId), newUser,
                                       (String)session.getAttribute("UserName"));
                rD =
 request.getRequestDispatcher("/TaskProcessServlet?activity=Tasklist");
                rD.forward(request, response);

            }

            else if ("Claim Task".equals(activity))
            {
                String taskId = request.getParameter("taskId");
                // Claim also runs outside a user transaction, with the session user as the
                // claimant.
                JbpmAPIUtil.claimTask(Long.parseLong(taskId),
                                      (String)session.getAttribute("UserName"));
                rD = request.getRequestDispatcher("/TaskProcessServlet?activity=Tasklist");
                rD.forward(request, response);
            }
            else if ("Status".equals(activity))
            {

                // The overall status list is loaded with no filter parameter and shown by
                // statusFrame.jsp.
                List<ProcessInstanceLog> processDetail =
                    JbpmAPIUtil.getProcessStatus();
                session.setAttribute("ProcessDetail", processDetail);
                rD = request.getRequestDispatcher("statusFrame.jsp");

                rD.forward(request, response);
            }
            else if ("ReportStatus".equals(activity))
            {

                String procIdStr = request.getParameter("procId");
                // Parsing happens before anything is stored, so a non-numeric procId leaves the
                // session unchanged; the original string, not the long, is kept for the report
                // page.
                long procId = Long.parseLong(procIdStr);
                session.setAttribute("ProcIdReportStatus", procIdStr);
                ArrayList<Object> processDetailReport =
                    JbpmAPIUtil.getProcessReportStatus(procId);
                session.setAttribute("ProcessDetailReport", processDetailReport);
                rD = request.getRequestDispatcher("reportStatusView.jsp");

                rD.forward(request, response);
            }
            else if ("GraphicalStatus".equals(activity))
            {

                String procIdStr = request.getParameter("procId");
                logger.info("Process ID : " + procIdStr);
                ArrayList<Object> processGraphicalDetail =
                    JbpmAPIUtil.getProcessGraphicalStatus(procIdStr);
                // The last element holds the process name; the rest is the status detail
                int lastElement = processGraphicalDetail.size() - 1;
                // Example: a result [a, b, "Order"] has size 3, so lastElement is 2, the name is
                // "Order", and removing index 2 leaves [a, b]. An empty result gives index -1, and
                // get then throws.
                String processNameGraphicalStatus =
                    (String)processGraphicalDetail.get(lastElement);
                // Because lastElement is an int, remove(int) is called and deletes by position,
                // changing the returned list in place before it is stored.
                processGraphicalDetail.remove(lastElement);
                logger.info(processGraphicalDetail);
                session.setAttribute("ProcessNameGraphicalStatus",
                                     processNameGraphicalStatus);
                session.setAttribute("ProcessDetailGraphical",
                                     processGraphicalDetail);
                rD = request.getRequestDispatcher("graphicalStatusView.jsp");

                rD.forward(request, response);
            }
        }

        catch (Exception e)
        {
            // Nothing is rethrown, so the container sees a normal return, and the response holds
            // only what was written before the failure or by the handler.
            CustomExceptionHandler.handleException(e);

        }

    }

    @Override
    public void destroy()
    {
        super.destroy();

    }

    /**
     * GET and POST are handled the same way, so any activity can be sent either as a link or as a
     * form submission.
     */
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException,
                                                              IOException
    {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
                                                               IOException
    {
        processRequest(request, response);
    }
}
