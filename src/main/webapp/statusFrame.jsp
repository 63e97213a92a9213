<%@ page import="java.util.List, org.jbpm.process.audit.ProcessInstanceLog" %>
<html><head><title>Process status</title></head><body>
<a href="homeScreen.jsp">Home</a>
<h2>Process instances</h2>
<p>Status is set when an instance ends: 2 completed, 3 aborted.</p>
<table border="1"><tr><th>Instance</th><th>Process id</th><th>Started</th><th>Ended</th><th>Status</th><th></th></tr>
<% for (ProcessInstanceLog log : (List<ProcessInstanceLog>) session.getAttribute("ProcessDetail")) { %>
<tr><td><%= log.getProcessInstanceId() %></td><td><%= log.getProcessId() %></td><td><%= log.getStart() %></td><td><%= log.getEnd() %></td><td><%= log.getStatus() %></td>
<td><a href="TaskProcessServlet?activity=ReportStatus&procId=<%= log.getProcessInstanceId() %>">Report</a>
| <a href="TaskProcessServlet?activity=GraphicalStatus&procId=<%= log.getProcessInstanceId() %>">Diagram</a></td></tr>
<% } %>
</table>
</body></html>
