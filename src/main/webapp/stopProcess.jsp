<%@ page import="java.util.List, org.jbpm.process.audit.ProcessInstanceLog" %>
<html><head><title>Stop a process instance</title></head><body>
<a href="homeScreen.jsp">Home</a> | <a href="TaskProcessServlet?activity=Initiate">Processes</a>
<h2>Stop a process instance</h2>
<table border="1"><tr><th>Instance</th><th>Process id</th><th>Started</th><th>Status</th><th></th></tr>
<% for (ProcessInstanceLog log : (List<ProcessInstanceLog>) session.getAttribute("ProcessDetailStop")) { %>
<tr><td><%= log.getProcessInstanceId() %></td><td><%= log.getProcessId() %></td><td><%= log.getStart() %></td><td><%= log.getStatus() %></td>
<td><form action="TaskProcessServlet" method="post">
<input type="hidden" name="processInstId" value="<%= log.getProcessInstanceId() %>"><input type="hidden" name="processDefId" value="<%= log.getProcessId() %>">
<input type="submit" name="activity" value="Stop Process"></form></td></tr>
<% } %>
</table>
</body></html>
