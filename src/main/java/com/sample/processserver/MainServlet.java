/*
 * Handles login and logout over GET, choosing the action from the activity request parameter and
 * forwarding to a JSP. AllMethods.validateLogin decides a login, and a nonzero result is kept in a
 * new session together with the user name.
 */
package main.java.com.sample.processserver;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import main.java.com.sample.handler.CustomExceptionHandler;

import org.apache.log4j.Logger;

public class MainServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;     
    private static Logger logger = Logger.getLogger(MainServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	try{
			String activity = request.getParameter("activity");
			HttpSession session = request.getSession();
			RequestDispatcher rd = null;
			AllMethods comObj = new AllMethods();
		
			logger.info("Value of activity is  : "+activity);
		
			if ("Login".equals(activity)) {
				String userName = request.getParameter("userName");
				String passWord = request.getParameter("passWord");
				logger.info("Value of userName : " + userName);
			
				// A result of 0 means the login failed; any other value is stored as LoginResult
				// for later pages to read.
				int result = comObj.validateLogin(userName, passWord);
				if (result == 0) {
					rd = request.getRequestDispatcher("errorLogin.jsp");
					rd.forward(request, response);
				} else {
					// On success the old session is invalidated and a new one created, so
					// attributes from before login do not carry over.
					session.invalidate();
					session = request.getSession(true);
					session.setAttribute("LoginResult", result);
					session.setAttribute("UserName", userName);
					rd = request.getRequestDispatcher("homeScreen.jsp");
					rd.forward(request, response);
				}
			} else if ("Logout".equals(activity)) {
				// Invalidating the session drops LoginResult and UserName; any activity other than
				// Login or Logout forwards nowhere.
				session.invalidate();
				rd = request.getRequestDispatcher("index.jsp");
				rd.forward(request, response);
		    }
		} catch(Exception e){
			CustomExceptionHandler.handleException(e);
		}
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    }
}
