<%@ page import="java.util.List, org.jbpm.task.query.TaskSummary" %>
<html><head><title>Task list</title></head><body>
<a href="homeScreen.jsp">Home</a>
<h2>Personal tasks of <%= session.getAttribute("UserName") %></h2>
<table border="1"><tr><th>Task</th><th>Name</th><th>Status</th><th>Process instance</th><th></th><th></th><th></th></tr>
<% for (TaskSummary task : (List<TaskSummary>) session.getAttribute("TaskDetail")) { %>
<tr><td><%= task.getId() %></td><td><%= task.getName() %></td><td><%= task.getStatus() %></td><td><%= task.getProcessInstanceId() %></td>
<td><form action="TaskProcessServlet" method="post"><input type="hidden" name="taskId" value="<%= task.getId() %>">
<input type="submit" name="activity" value="Start Task"><input type="submit" name="activity" value="Stop Task"><input type="submit" name="activity" value="Complete"></form></td>
<td><form action="TaskProcessServlet" method="post"><input type="hidden" name="taskId" value="<%= task.getId() %>">
<input name="newUser" size="8"><input type="submit" name="activity" value="Reassign"></form></td>
<td><form action="TaskProcessServlet" method="post"><input type="hidden" name="taskId" value="<%= task.getId() %>">
<button type="submit" name="activity" value="Reassign">Release</button></form></td></tr>
<% } %>
</table>
<h2>Group tasks</h2>
<table border="1"><tr><th>Task</th><th>Name</th><th>Description</th><th>Group</th><th>Created on</th><th>Status</th><th>Process instance</th><th></th></tr>
<% List<?> groupTasks = (List<?>) session.getAttribute("GroupTaskDetail");
   for (int i = 0; i < groupTasks.size(); i += 7) { %>
<tr><% for (int j = i; j < i + 7; j++) { %><td><%= groupTasks.get(j) %></td><% } %>
<td><form action="TaskProcessServlet" method="post"><input type="hidden" name="taskId" value="<%= groupTasks.get(i) %>">
<input type="submit" name="activity" value="Claim Task"></form></td></tr>
<% } %>
</table>
</body></html>
