<html><head><title>Home</title></head><body>
<h2>Welcome <%= session.getAttribute("UserName") %></h2>
<ul>
<li><a href="TaskProcessServlet?activity=Initiate">Processes</a></li>
<li><a href="TaskProcessServlet?activity=Tasklist">Task list</a></li>
<li><a href="TaskProcessServlet?activity=Status">Process status</a></li>
<li><a href="MainServlet?activity=Logout">Log out</a></li>
</ul>
</body></html>
