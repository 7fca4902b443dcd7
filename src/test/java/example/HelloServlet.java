package example;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.aurora.mts.servlet.ServletRequestImpl;

/**
 * A user's servlet, the README's example: answers with its greeting, how often it was initialized,
 * the extra path after its name and the context attribute its init set.
 */
public class HelloServlet extends GenericServlet {
    static int inits;

    public void init() {
        inits++;
        getServletContext().setAttribute("seen", getInitParameter("greeting"));
    }

    public void service(ServletRequest req, ServletResponse res) throws IOException {
        res.setContentType("text/plain");
        res.getWriter().print(getInitParameter("greeting") + " " + inits + " "
            + req.getAttribute(ServletRequestImpl.EXTRA_PATH) + " " + getServletContext().getAttribute("seen"));
        log("served");
    }
}
