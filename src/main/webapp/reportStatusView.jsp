<%@ page import="java.util.List" %>
<html><head><title>Report status</title></head><body>
<a href="homeScreen.jsp">Home</a> | <a href="TaskProcessServlet?activity=Status">Process status</a>
<h2>Tasks of process instance <%= session.getAttribute("ProcIdReportStatus") %></h2>
<table border="1"><tr><th>Task</th><th>Name</th><th>Created on</th><th>Owner</th><th>Status</th></tr>
<% List<?> tasks = (List<?>) session.getAttribute("ProcessDetailReport");
   for (int i = 0; i < tasks.size(); i += 5) { %>
<tr><% for (int j = i; j < i + 5; j++) { %><td><%= tasks.get(j) %></td><% } %></tr>
<% } %>
</table>
</body></html>
