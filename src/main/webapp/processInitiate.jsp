<%@ page import="java.util.List" %>
<html><head><title>Processes</title></head><body>
<a href="homeScreen.jsp">Home</a>
<h2>Processes</h2>
<table border="1"><tr><th>Process id</th><th>Process</th><th></th><th></th></tr>
<% List<?> processes = (List<?>) session.getAttribute("ProcessParam");
   for (int i = 0; i < processes.size(); i += 2) { Object id = processes.get(i), name = processes.get(i + 1); %>
<tr><td><%= id %></td><td><%= name %></td>
<td><form action="TaskProcessServlet" method="post">
<input type="hidden" name="processDefId" value="<%= id %>"><input type="hidden" name="processName" value="<%= name %>">
<input type="submit" name="activity" value="Start Process"></form></td>
<td><a href="TaskProcessServlet?activity=Process+Details+For+Stop+Action&processDefId=<%= id %>">Stop an instance</a>
| <a href="TaskProcessServlet?activity=Process+Details+For+Delete+Action&processDefId=<%= id %>">Delete an instance</a></td></tr>
<% } %>
</table>
</body></html>
