<%@ page import="java.util.List" %>
<html><head><title>Graphical status</title></head><body>
<a href="homeScreen.jsp">Home</a> | <a href="TaskProcessServlet?activity=Status">Process status</a>
<% String name = (String) session.getAttribute("ProcessNameGraphicalStatus"); %>
<h2><%= name %></h2>
<div style="position: relative">
<img src="diagrams/<%= name.replace(".bpmn", ".svg") %>" alt="<%= name %>">
<% List<?> nodes = (List<?>) session.getAttribute("ProcessDetailGraphical");
   for (int i = 0; i < nodes.size(); i += 4) { %>
<div style="position: absolute; left: <%= nodes.get(i) %>px; top: <%= nodes.get(i + 1) %>px; height: <%= nodes.get(i + 2) %>px; width: <%= nodes.get(i + 3) %>px; box-sizing: border-box; border: 3px solid red"></div>
<% } %>
</div>
</body></html>
