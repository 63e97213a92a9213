/*
 * Drives MainServlet's login and logout with mock requests from ServerFixture, then checks the
 * lookups behind them: a user's groups and the process resource names kept by definition id. It
 * never calls ServerFixture.start(), so these tests use the fixture's MainServlet as created,
 * without init().
 */
package main.java.com.sample.processserver;

import static main.java.com.sample.processserver.ServerFixture.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Log in and log out through MainServlet, and the rules they and the task lists rest on.
 */
public class MainServletTest {

    /**
     * Returns the request so callers can verify which page it asked to forward to, while the
     * session passed in collects whatever the servlet stores.
     */
    private static HttpServletRequest login(HttpSession session, String userName, String passWord) throws Exception {
        HttpServletRequest request = request(session, "activity", "Login", "userName", userName, "passWord", passWord);
        mainServlet.doGet(request, mock(HttpServletResponse.class));
        return request;
    }

    @Test
    public void loginOpensTheHomeScreenAndLogoutEndsTheSession() throws Exception {
        HttpSession session = session(null);
        verify(login(session, "carol", "carol1")).getRequestDispatcher("homeScreen.jsp");
        assertEquals(1, session.getAttribute("LoginResult"));
        assertEquals("carol", session.getAttribute("UserName"));

        HttpServletRequest logout = request(session, "activity", "Logout");
        mainServlet.doGet(logout, mock(HttpServletResponse.class));
        // Login and logout share one mock session, so this counts the invalidate calls of both
        // requests together and expects two.
        verify(session, org.mockito.Mockito.times(2)).invalidate();
        verify(logout).getRequestDispatcher("index.jsp");
    }

    @Test
    public void wrongUnknownOrEmptyLoginIsRejected() throws Exception {
        // Wrong password, unknown user, empty password, empty name and password, and both null;
        // validateLogin rejects an empty or null password before users.properties is read.
        String[][] logins = {{"carol", "alice1"}, {"dave", "dave1"}, {"carol", ""}, {"", ""}, {null, null}};
        for (String[] pair : logins) {
            HttpSession session = session(null);
            verify(login(session, pair[0], pair[1])).getRequestDispatcher("errorLogin.jsp");
            assertNull(session.getAttribute("LoginResult"));
        }
    }

    @Test
    public void groupsOfAUserComeFromRolesProperties() {
        assertEquals(Arrays.asList("clerks"), JbpmAPIUtil.getGroupsForUser("bob"));
        assertEquals(Arrays.asList("managers"), JbpmAPIUtil.getGroupsForUser("carol"));
        // The test expects the name to match exactly, so "Bob" finds no entry and gives an empty
        // list.
        assertEquals(Collections.emptyList(), JbpmAPIUtil.getGroupsForUser("Bob"));
    }

    @Test
    public void processNameIsFoundByItsDefinitionId() {
        assertEquals("expenseClaim.bpmn", AllMethods.getProcessNameFromProcessDefId("com.sample.expense"));
        assertNull(AllMethods.getProcessNameFromProcessDefId("com.sample.unknown"));
        // getAllProcessName walks the ids through a TreeSet, so com.sample.expense sorts before
        // com.sample.leave and their resources come back in that order.
        assertEquals(Arrays.asList("expenseClaim.bpmn", "leaveNotice.bpmn"), AllMethods.getAllProcessName());
    }
}
