/*
 * Wraps a jBPM task server client and a Drools knowledge base behind static methods that serve
 * human-task and process requests. Task operations first call connect(), which lazily opens one
 * shared TaskClient, then send a request and wait on a blocking response handler. Process
 * operations build or reuse one shared KnowledgeBase through readKnowledgeBase, then open a
 * JPA-persisted session through createSession, which reuses one shared EntityManagerFactory. Group
 * membership comes from the classpath file roles.properties, whose keys are group names and whose
 * values are comma-separated user ids. Audit data is read from the JPA process log, and
 * DBConnection gives plain JDBC for owner-group lookup and log deletion.
 */
package main.java.com.sample.processserver;

import bitronix.tm.TransactionManagerServices;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import main.java.com.sample.handler.CustomExceptionHandler;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.SystemEventListenerFactory;
import org.drools.base.MapGlobalResolver;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.compiler.BPMN2ProcessFactory;
import org.drools.compiler.ProcessBuilderFactory;
import org.drools.definition.process.Node;
import org.drools.io.ResourceFactory;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.logger.KnowledgeRuntimeLoggerFactory;
import org.drools.marshalling.impl.ProcessMarshallerFactory;
import org.drools.persistence.jpa.JPAKnowledgeService;
import org.drools.runtime.Environment;
import org.drools.runtime.KnowledgeSessionConfiguration;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.ProcessInstance;
import org.drools.runtime.process.ProcessRuntimeFactory;
import org.jbpm.bpmn2.BPMN2ProcessProviderImpl;
import org.jbpm.marshalling.impl.ProcessMarshallerFactoryServiceImpl;
import org.jbpm.process.audit.JPAProcessInstanceDbLog;
import org.jbpm.process.audit.JPAWorkingMemoryDbLogger;
import org.jbpm.process.audit.NodeInstanceLog;
import org.jbpm.process.audit.ProcessInstanceLog;
import org.jbpm.process.builder.ProcessBuilderFactoryServiceImpl;
import org.jbpm.process.instance.ProcessRuntimeFactoryServiceImpl;
import org.jbpm.process.workitem.wsht.CommandBasedWSHumanTaskHandler;
import org.jbpm.task.Group;
import org.jbpm.task.Status;
import org.jbpm.task.User;
import org.jbpm.task.query.TaskSummary;
import org.jbpm.task.service.ContentData;
import org.jbpm.task.service.TaskClient;
import org.jbpm.task.service.TaskService;
import org.jbpm.task.service.TaskServiceSession;
import org.jbpm.task.service.mina.MinaTaskClientConnector;
import org.jbpm.task.service.mina.MinaTaskClientHandler;
import org.jbpm.task.service.responsehandlers.BlockingTaskOperationResponseHandler;
import org.jbpm.task.service.responsehandlers.BlockingTaskSummaryResponseHandler;
import org.jbpm.workflow.core.impl.WorkflowProcessImpl;

public class JbpmAPIUtil {

    /**
     * Host and port of the task server; read only when connect() builds a new client.
     */
    private static String ipAddress = "127.0.0.1";
    private static int port         = 9123;
    /**
     * Shared task client; null until connect() succeeds, and set back to null when a connection
     * attempt fails so the next call tries again.
     */
    private static TaskClient client;
    /**
     * Knowledge base shared by every session; readKnowledgeBase rebuilds it whenever a process
     * name it lacks is requested.
     */
    private static KnowledgeBase kbase; 
    private static EntityManagerFactory emf;
    /**
     * Every BPMN resource name put into kbase so far; as a TreeSet it keeps the names sorted and
     * drops duplicates, and each rebuild adds every one of them again.
     */
    private static Set<String> loadedProcessNames = new TreeSet<String>();
    private static Logger logger  = Logger.getLogger(JbpmAPIUtil.class);
    /**
     * This function is to connect with task client.
     */
    public static synchronized void connect() {
		// The method is synchronized on the class, so two threads cannot both see client as null
		// and each open a connection. Any failure, including the exception thrown below, goes to
		// CustomExceptionHandler instead of being thrown from here, so callers go on even when
		// client is still null.
		try{
			if (client == null) {
				client = new TaskClient(new MinaTaskClientConnector("org.drools.process.workitem.wsht.WSHumanTaskHandler",
						new MinaTaskClientHandler(SystemEventListenerFactory.getSystemEventListener())));
	
				boolean connected = client.connect(ipAddress, port);
				if (!connected) {
					// Clearing the field before throwing keeps a client that never connected from
					// being reused; the next call builds a fresh one.
					client = null;
					throw new IllegalArgumentException("Could not connect task client");
				}
			}
			}
			catch(Exception e){
				CustomExceptionHandler.handleException(e);
			}
    }

    /**
     * This function will return all the groups under which user falls.
     * @param userId
     *            : name of user.
     * @return
     */
    public static List<String> getGroupsForUser(String userId) {
		// Reads roles.properties on every call and adds each group whose list holds an exact match
		// for the user. Example: with admin=u1,u2 and sales=u2, the id u2 gives both admin and
		// sales, in the order the Properties keys are enumerated.
		Properties properties = new Properties();
		List<String> groups = new ArrayList<String>();
		try {
			InputStream inputStream = JbpmAPIUtil.class.getClassLoader().getResourceAsStream("roles.properties");
			properties.load(inputStream);
			inputStream.close();
			Enumeration<Object> keys = properties.keys();
			String[] userIds = null;
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				logger.info("Value of key : " + key);
				String value = (String) properties.get(key);
				logger.info("Value of value : " + value);
				// Splits on commas only, so spaces are kept: the value u1, u2 yields the entry "
				// u2", which does not equal u2.
				userIds = value.split("\\,");
				for (String member : userIds) {
					if (userId.equals(member)) {
						groups.add(key);
						// Leaving the inner loop after a match means a user listed twice in one
						// group still adds that group once.
						break;
					}
				}
			}
			return groups;
		} catch (Exception e) {
			// On failure, for example when the resource is missing and load gets a null stream,
			// the groups collected before the error are returned, possibly none.
			CustomExceptionHandler.handleException(e);
		}
		return groups;

    }

    /**
     * This function will put all groups and users under that group in user and group db.
     * @param taskSession
     * @param taskService
     */
    public static void addGroupUser(TaskServiceSession taskSession, TaskService taskService) {      
		// Seeds the task service's identity store: an Administrator user first, then each key of
		// roles.properties as a Group and each comma-separated entry as a User. A user listed in
		// several groups is passed to addUser once per listing.
		Properties properties = new Properties();
		taskSession.addUser(new User("Administrator"));
		try {
			InputStream inputStream = JbpmAPIUtil.class.getClassLoader().getResourceAsStream("roles.properties");
			properties.load(inputStream);
			inputStream.close();
			Enumeration<Object> keys = properties.keys();
			String[] userIds = null;
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				logger.info("Value of key : " + key);
				taskSession.addGroup(new Group(key));
				String value = (String) properties.get(key);
				logger.info("Value of value : " + value);
				userIds = value.split("\\,");
				for (String member : userIds) {
					taskSession.addUser(new User(member));
				}
			}
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
	}
    /**
     * This function will return a list of Tasks assigned as a personal task to a specific user.
     * 
     * @param userId
     *            : name of a user.
     * @return : list of tasks assigned to a specific user.
     */
	public static List<TaskSummary> getAssignedPersonalTasks(String userId) { 
		logger.info("Value of userId : " + userId);
		// connect() must run first so client is set; if it failed, the request below throws, the
		// error is handled, and null is returned.
		connect();
		List<TaskSummary> tasks = null;
		try {
			BlockingTaskSummaryResponseHandler responseHandler = new BlockingTaskSummaryResponseHandler();
			// getResults is read right after the request, relying on the blocking handler to hold
			// until the server replies.
			client.getTasksOwned(userId, "en-UK", responseHandler);
			tasks = responseHandler.getResults();
			logger.info("Value of Tasks : "+tasks);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
		return tasks;
	}
	
    /**
     * This function will return a list of Tasks assigned as a group task to a specific user.
     * Status : Ready.
     * 
     * @param userId
     *            : name of a user.
     * @return : list of tasks assigned to a specific user.
     */
    public static ArrayList<Object> getAssignedGroupTasks(String userId) {     	  
		logger.info("Value of userId: " + userId);
		connect();
		BlockingTaskSummaryResponseHandler summaryHandler = new BlockingTaskSummaryResponseHandler();
		// Results are flattened: each Ready task adds seven entries in a fixed order (id, name,
		// description, owning group, created date, status, process instance id), so callers read
		// the list in strides of seven; two Ready tasks give 14 entries.
		ArrayList<Object> groupTaskDetail = new ArrayList<Object>();
		List<TaskSummary> tasks = null;
		List<String> groups = getGroupsForUser(userId);
		try {
			// Passing the user's groups lets the server also return tasks offered to a group the
			// user belongs to, not only to the user.
			client.getTasksAssignedAsPotentialOwner(userId, groups, "en-UK", summaryHandler);
			tasks = summaryHandler.getResults();
			for (TaskSummary task : tasks) {
				// Only unclaimed Ready tasks are kept; tasks in any other status are left out.
				if (task.getStatus() == Status.Ready) {
					groupTaskDetail.add(task.getId());
					groupTaskDetail.add(task.getName());
					groupTaskDetail.add(task.getDescription());
					// Runs one JDBC query per matching task to find its group.
					groupTaskDetail.add(getTaskOwnerGroup(task.getId()));
					groupTaskDetail.add(task.getCreatedOn());
					groupTaskDetail.add(task.getStatus());
					groupTaskDetail.add(task.getProcessInstanceId());
				}
			}
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}

		logger.info("value of tasks : " + tasks);
		return groupTaskDetail;
    }
    
    /**
     * This function will return group name of a task.
     * @param taskId : id of task.
     * @return  : group name.
     */
    private static String getTaskOwnerGroup(long taskId) {

		// Reads the potential-owner rows for the task; when several rows match, the loop keeps the
		// last one read, and with none the result is null.
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		String taskOwningGroup = null;
		try {
			connection = DBConnection.getConnection();
			statement = connection.createStatement();
			String query = "Select ENTITY_ID from PEOPLEASSIGNMENTS_POTOWNERS where TASK_ID = " + taskId;
			rs = statement.executeQuery(query);
			while (rs.next()) {
				taskOwningGroup = rs.getString(1);
			}
			// Returning here still runs the finally block, which closes result set, statement and
			// connection in the reverse order of opening.
			return taskOwningGroup;
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				CustomExceptionHandler.handleException(e);
			}
		}
		// Reached only when the query threw; gives back whatever was read before the error.
		return taskOwningGroup;
    }
    
    /**
     * This function will make a start(InProgress) a task from Reserved state.
     * @param taskId : id of task.
     * @param user  : name of the user.
     */
    public static void startTask(long taskId, String user) {
		logger.info("Value of taskId: " + taskId);
		logger.info("Value of user : " + user);
		connect();
		// The wait on the handler is bounded by the 5000 timeout; after it the method returns
		// whether or not the server has answered, and no outcome is reported to the caller.
		BlockingTaskOperationResponseHandler responseHandler = new BlockingTaskOperationResponseHandler();
		try {
			client.start(taskId, user, responseHandler);
			responseHandler.waitTillDone(5000);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
    }
    
    /**
     * Stops work on a task for the given user, with the same connect, send and bounded-wait steps
     * as startTask.
     */
    public static void stopTask(long taskId, String user) {
	logger.info("Value of taskId : " + taskId);
	logger.info("Value of user : " + user);
	connect();
	BlockingTaskOperationResponseHandler responseHandler = new BlockingTaskOperationResponseHandler();
	try {
	    client.stop(taskId, user, responseHandler);
	    responseHandler.waitTillDone(5000);
	} catch (Exception e) {
	    CustomExceptionHandler.handleException(e);
	}
    }
    /**
     * This function will make a complete a task.
     * @param taskId : id of task.
     * @throws InterruptedException 
     */
    public static void completeTask(long taskId, String userId) throws InterruptedException {
		logger.info("Value of taskId: " + taskId);
		logger.info("Value of userId: " + userId);
		connect();
	
		BlockingTaskOperationResponseHandler responseHandler = new BlockingTaskOperationResponseHandler();
		// Completion is sent with null ContentData, so no output content is attached to the
		// completed task.
		ContentData contentData = null;
		try {
			client.complete(taskId, userId, contentData, responseHandler);
			responseHandler.waitTillDone(5000);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
	
    }
    /**
     * This function will assign the task to new user.
     * @param taskId : id of task.
     * @param newUser
     * @param userName
     */
	public static void assignTask(long taskId, String newUser, String userName) {
		logger.info("Value of taskId : " + taskId);
		logger.info("Value of newUser : " + newUser);
		logger.info("Value of userName : " + userName);
		connect();
		BlockingTaskOperationResponseHandler responseHandler = new BlockingTaskOperationResponseHandler();
		try {
			// A null newUser releases the task held by userName; any other value delegates it from
			// userName to newUser. Both paths then share the one bounded wait below.
			if (newUser == null) {
				client.release(taskId, userName, responseHandler);
			} else {
				client.delegate(taskId, userName, newUser, responseHandler);
			}

			responseHandler.waitTillDone(5000);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
	}
    
    /**
     * This function will claim a group task for a user.
     * @param taskId : id of task.
     * @param userId : name of user.
     */
    public static void claimTask(long taskId, String userId) {
		logger.info("Value of taskId : " + taskId);
		logger.info("Value of userId : " + userId);
		connect();
	
		// The user's groups are sent with the claim so the server can accept it for a task offered
		// only to one of those groups.
		List<String> groups = getGroupsForUser(userId);
		BlockingTaskOperationResponseHandler responseHandler = new BlockingTaskOperationResponseHandler();
		try {
			client.claim(taskId, userId, groups, responseHandler);
			responseHandler.waitTillDone(5000);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
    }
    
    /**
     * This function will return a list of all the process instances created till now.
     * @return : list of process instances.
     * @throws Exception
     */
    public static List<ProcessInstanceLog> getProcessStatus() throws Exception {
		List<ProcessInstanceLog> processDetail = null;
		try {
			// Returns every process instance in the JPA audit log, whatever its state, or null if
			// the query fails.
			processDetail = JPAProcessInstanceDbLog.findProcessInstances();
			logger.info("Value of processDetail : "+processDetail);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
	
		return processDetail;
    }
    
    /**
     * This function will return detail status about all the individual task of a process instance.
     * @param processInstanceId : id of process instance.
     * @return : list of process instances detail.
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static ArrayList<Object> getProcessReportStatus(long processInstanceId) throws ClassNotFoundException, SQLException {
    
		logger.info("Value of processInstanceId : " + processInstanceId);
		connect();    
		BlockingTaskSummaryResponseHandler responseHandler = new BlockingTaskSummaryResponseHandler();
		// Only tasks in these four states are fetched; tasks in any other state are not returned.
		List<Status> statusList = new ArrayList<Status>();
		String taskOwner = null;
		// Flattened like getAssignedGroupTasks but with five entries per task: id, name, created
		// date, owner, status.
		ArrayList<Object> processDetail = new ArrayList<Object>();
		try {
			statusList.add(Status.Completed);
			statusList.add(Status.Reserved);
			statusList.add(Status.Ready);
			statusList.add(Status.InProgress);
			client.getTasksByStatusByProcessId(processInstanceId, statusList, "en-UK", responseHandler);
			List<TaskSummary> taskSummaryList = responseHandler.getResults();
			for (TaskSummary taskSummary : taskSummaryList) {
			    long taskId = taskSummary.getId();
			    processDetail.add(taskId);
			    processDetail.add(taskSummary.getName());
			    processDetail.add(taskSummary.getCreatedOn());
			    // A task with no actual owner shows the group found in the database; a claimed
			    // task shows its owner's id instead.
			    if (taskSummary.getActualOwner() == null) {
			    	taskOwner = getTaskOwnerGroup(taskId);
			    } else {
			    	taskOwner = taskSummary.getActualOwner().getId();
			    }
			    processDetail.add(taskOwner);
			    processDetail.add(taskSummary.getStatus());
			}
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
		
		System.out.println("Process Detail list : "+processDetail);
		logger.info("Value of processDetail : " + processDetail);
		return processDetail;
    }
    
    /**
     * This function will highlight the node of process we are in at the moment. 
     * @param processInstanceId : id of  process instance.
     * @return : coordinates of the node we are currently on.
     * @throws Exception
     */
    public static ArrayList<Object> getProcessGraphicalStatus(String processInstanceId) throws Exception {
		// The definition id comes from the audit log, and AllMethods derives the BPMN resource
		// name from it so the definition can be loaded into kbase. Errors in these lines, such as
		// a non-numeric id, reach the caller because they come before the try.
		String processDefId = JPAProcessInstanceDbLog.findProcessInstance(Long.parseLong(processInstanceId)).getProcessId();
		logger.info("Process Instance id : " + processInstanceId);
		String processName = AllMethods.getProcessNameFromProcessDefId(processDefId);
		logger.info("Process Name : " + processName);
		org.drools.definition.process.Process process = getProcessObject(processDefId, processName);
		ArrayList<Object> coordinates = new ArrayList<Object>();
		try {
			// Each top-level node of the definition is checked against this instance's node log.
			for (Node node : ((WorkflowProcessImpl) process).getNodes()) {
			    List<NodeInstanceLog> nodeInstanceLogList = JPAProcessInstanceDbLog.findNodeInstances(Long.parseLong(processInstanceId), Long.toString(
				    node.getId()));
			    // Exactly one log row for a node is taken as a node the instance is at; nodes with
			    // no rows or with more are skipped. Each match adds x, y, height and width from
			    // its metadata, and the process name is added last, so two matching nodes give
			    // nine entries.
			    if (nodeInstanceLogList.size() == 1) {
			    	logger.info("Name of the Node : " + node.getName());
					coordinates.add(node.getMetaData().get("x"));
					coordinates.add(node.getMetaData().get("y"));
					coordinates.add(node.getMetaData().get("height"));
					coordinates.add(node.getMetaData().get("width"));
			    }
			}
			coordinates.add(processName);
			return coordinates;
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
		return coordinates;    
    }
    
    
    /**
     * This method will return process object for the specific process.
     * @param processDefId : process definition id.
     * @param processName : process name.
     * @return : process object.
     * @throws Exception
     */    
    private static org.drools.definition.process.Process getProcessObject(String processDefId, String processName) throws Exception{
    	logger.info("Value of processDefId : "+processDefId);
    	logger.info("Value of processName : "+processName);
    	// Makes sure the resource is in the shared kbase, then looks up the definition by id; null
    	// is returned if loading or lookup throws.
    	ArrayList<String> processNameList = new ArrayList<String>();
    	org.drools.definition.process.Process process =null;
    	try{
		    processNameList.add(processName);
		    readKnowledgeBase(processNameList);
		    process = kbase.getProcess(processDefId);
    	} catch(Exception e){
    		CustomExceptionHandler.handleException(e);
    	}
		return process;
    }
    
    /**
     * Starts a new instance of processDefId from the BPMN resource processName in a newly created
     * persisted session.
     */
    public static void initiateProcess(String processName, String processDefId) throws Exception {
		logger.info("Value of processDefId : " + processDefId);
		logger.info("Value of processName : " + processName);
		KnowledgeRuntimeLogger runtimeLogger = null;
		JPAWorkingMemoryDbLogger dbLogger = null;
		try {
			ArrayList<String> processNameList = new ArrayList<String>();
			processNameList.add(processName);
			StatefulKnowledgeSession ksession = createSession(processNameList);
			// A threaded file logger writes this session's events to a file named from testlog,
			// flushed at the 1000 interval.
			runtimeLogger = KnowledgeRuntimeLoggerFactory.newThreadedFileLogger(ksession, "testlog", 1000);
			// The human-task handler is registered and connected before startProcess, so a user
			// task reached while starting is handed to it at once.
			CommandBasedWSHumanTaskHandler taskHandler = new CommandBasedWSHumanTaskHandler(ksession);
			ksession.getWorkItemManager().registerWorkItemHandler("Human Task", taskHandler);
			taskHandler.connect();
			// The audit logger is attached before startProcess so this instance's start and node
			// entries land in the log that the query methods read.
			dbLogger = new JPAWorkingMemoryDbLogger(ksession);
			ProcessInstance processInstance = ksession.startProcess(processDefId);
			long  processInstanceId = processInstance.getId();
			logger.info("Value of processInstanceId : " +processInstanceId);
			ksession.fireAllRules();
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		} finally {
			// Both loggers are released in the finally block, even when starting the process
			// fails.
			if (dbLogger != null) {
				dbLogger.dispose();
			}
			if (runtimeLogger != null) {
				runtimeLogger.close();
			}
		}
    }
    
    public static StatefulKnowledgeSession createSession(ArrayList<String> processNames) throws Exception{
    	logger.info("Value of processNames : "+processNames);
    	KnowledgeSessionConfiguration config = null;
    	readKnowledgeBase(processNames);
		// One EntityManagerFactory for the persistence unit "org.jbpm.persistence.jpa" is created
		// on the first call and shared by every session.
		if (emf == null) {
			emf = Persistence.createEntityManagerFactory("org.jbpm.persistence.jpa");
		}
		// The environment ties the session to the shared factory and the Bitronix transaction
		// manager, so session state is kept through JPA within transactions.
		Environment env = KnowledgeBaseFactory.newEnvironment();
		
		try {
			env.set("drools.persistence.jpa.EntityManagerFactory", emf);
			env.set("drools.transaction.TransactionManager", TransactionManagerServices.getTransactionManager());
			env.set("drools.Globals", new MapGlobalResolver());
			
			Properties properties = new Properties();
			// These two factories make process instances and signals be stored and loaded through
			// JPA rather than held only in memory.
			properties.put("drools.processInstanceManagerFactory",
	    		    "org.jbpm.persistence.processinstance.JPAProcessInstanceManagerFactory");
			properties.put("drools.processSignalManagerFactory",
	    		    "org.jbpm.persistence.processinstance.JPASignalManagerFactory");
			config = KnowledgeBaseFactory.newKnowledgeSessionConfiguration(properties);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
		
		// If building the configuration threw, config is still null and is passed on as it is.
		return JPAKnowledgeService.newStatefulKnowledgeSession(kbase, config, env);
    }
    
    public static void readKnowledgeBase(ArrayList<String> processNames) throws Exception {
    	logger.info("Value of processNames : "+processNames);
    	try {
    		// The knowledge base is built on the first call, and built again with every process
    		// name loaded so far when a later call names a process it lacks.
    		if (kbase == null || !loadedProcessNames.containsAll(processNames)) {
    			loadedProcessNames.addAll(processNames);
				// The four factory services are set before the builder is created, so the builder
				// can parse BPMN2 and the runtime can run and marshal processes.
				ProcessBuilderFactory.setProcessBuilderFactoryService(new ProcessBuilderFactoryServiceImpl());
				ProcessMarshallerFactory.setProcessMarshallerFactoryService(new ProcessMarshallerFactoryServiceImpl());
				ProcessRuntimeFactory.setProcessRuntimeFactoryService(new ProcessRuntimeFactoryServiceImpl());
				BPMN2ProcessFactory.setBPMN2ProcessProvider(new BPMN2ProcessProviderImpl());
				KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
				// Every loaded resource is added again, not only the new ones: with a.bpmn loaded,
				// asking for b.bpmn builds a kbase from both a.bpmn and b.bpmn.
				for (String processName : loadedProcessNames) {
				    kbuilder.add(ResourceFactory.newClassPathResource(processName), ResourceType.BPMN2);
				}
				kbase = kbuilder.newKnowledgeBase();
	    	}
    	} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
    	
    }

    /**
     * Lists the active instances of one process definition from the audit log, or null if the
     * query fails.
     */
    public static List<ProcessInstanceLog> getProcessInstanceStop(String processDefId) {
		logger.info("Value of processDefId : " +processDefId);
	
		List<ProcessInstanceLog> processDetail = null;
		try {
			processDetail = JPAProcessInstanceDbLog.findActiveProcessInstances(processDefId);
			logger.info("Process instances : "+processDetail);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
		return processDetail;
    }

    /**
     * This function will delete a process instance from the process log.
     * @param processInstanceId : id of process instance.
     */
    public static void deleteProcessinstance(String processInstanceId) {
		logger.info("Value of processInstanceId : " + processInstanceId);
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = DBConnection.getConnection();
			// Log rows for the instance are deleted from the variable and node logs before the
			// process instance log, one statement per table with the same id.
			for (String table : new String[] {"VariableInstanceLog", "NodeInstanceLog", "ProcessInstanceLog"}) {
				statement = connection.prepareStatement("Delete from " + table + " where PROCESSINSTANCEID = ?");
				// The table names are fixed in the array; only the instance id is bound as a
				// parameter, and a non-numeric id throws here before any delete runs.
				statement.setLong(1, Long.parseLong(processInstanceId));
				statement.executeUpdate();
				statement.close();
			}
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
		finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				CustomExceptionHandler.handleException(e);
			}
		}
    }
    
    /**
     * Lists all instances of one definition from the audit log, active or finished, or null if the
     * query fails.
     */
    public static List<ProcessInstanceLog> getProcessInstanceDelete(String processDefId) {
		logger.info("Value of processDefId : " +processDefId);
	
		List<ProcessInstanceLog> processDetail = null;
		try {
			processDetail = JPAProcessInstanceDbLog.findProcessInstances(processDefId);
			logger.info("Process instances : " +processDetail);
		} catch (Exception e) {
			CustomExceptionHandler.handleException(e);
		}
	
		return processDetail;
    }
    
    /**
     * Aborts a running instance by loading its definition, opening a persisted session and calling
     * abortProcessInstance on it; any failure, including an unknown instance id, goes to
     * CustomExceptionHandler.
     */
    public static void abortProcessInstance(long processInstanceId){
    	try{
			// The definition id comes from the audit log and the resource name from AllMethods, as
			// in getProcessGraphicalStatus.
			String processDefId = JPAProcessInstanceDbLog.findProcessInstance(processInstanceId).getProcessId();
			logger.info("Process Instance id : " + processInstanceId);
			String processName = AllMethods.getProcessNameFromProcessDefId(processDefId);
			logger.info("Process Name : " + processName);
			ArrayList<String> processNames = new ArrayList<String>();
			processNames.add(processName);
			// createSession also calls readKnowledgeBase; that second call does nothing because
			// the process is already loaded.
			readKnowledgeBase(processNames);
			StatefulKnowledgeSession ksession = createSession(processNames);
			// As in initiateProcess: the audit logger records the abort, the handler exits the open task.
			JPAWorkingMemoryDbLogger dbLogger = new JPAWorkingMemoryDbLogger(ksession);
			CommandBasedWSHumanTaskHandler taskHandler = new CommandBasedWSHumanTaskHandler(ksession);
			ksession.getWorkItemManager().registerWorkItemHandler("Human Task", taskHandler);
			taskHandler.connect();
			ksession.abortProcessInstance(processInstanceId);
			dbLogger.dispose();
    	}catch(Exception e){
    		CustomExceptionHandler.handleException(e);
    	}
    }

}
