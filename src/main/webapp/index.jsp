<html><head><title>Process server</title></head><body>
<h2>Log in</h2>
<form action="MainServlet" method="get">
<input type="hidden" name="activity" value="Login">
User <input name="userName"> Password <input type="password" name="passWord">
<input type="submit" value="Log in">
</form>
</body></html>
