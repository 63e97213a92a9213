<html><head><title>Login failed</title></head><body>
<p>Login failed: wrong user name or password.</p>
<a href="index.jsp">Back to login</a>
</body></html>
