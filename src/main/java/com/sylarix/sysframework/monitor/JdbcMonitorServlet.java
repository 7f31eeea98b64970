/*
 * A servlet that prints the JDBC connections held by two pool classes, loaded by name through
 * reflection, and can first kill one connection by key. Each class gets its own try block. If a
 * class is absent, its section is skipped without output. Any other error is printed, and the rest
 * of the response still runs.
 */
package com.sylarix.sysframework.monitor;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JdbcMonitorServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET requests take the same path as POST, so the kill parameters work in a query string
        // too.
        this.doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        OutputStream out = response.getOutputStream();
        String actionType = request.getParameter("actionType");
        String key = request.getParameter("key");
        try {
            // Loading by name keeps the servlet working when this class is not on the classpath;
            // the empty catch below then drops the section.
            Class c = Class.forName("com.sylarix.utility.database.DbPool");
            // The kill runs only when actionType is "killdbpool" and a key is given, and it
            // happens before the listing is written.
            if (actionType != null && key != null && actionType.equals("killdbpool")) {
                Method method = c.getMethod("killConnection", new Class[] {String.class});
                // The null target means killConnection is called as a static method.
                method.invoke(null, new Object[] {key});
            }
            out.write("<pre>".getBytes());
            out.write("JDBC Connections opened by DbPool:\n\r".getBytes());
            Method method = c.getMethod("getSqlMapString",new Class[] {} );
            // The toString result is encoded with the platform default charset.
            out.write(method.invoke(null).toString().getBytes());
            out.write("</pre>".getBytes());
            out.flush();
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class c = Class.forName("com.sylarix.sysframework.reference.DBManager");
            // This section uses "killdbmanager", so one request kills in at most one pool.
            if (actionType != null && key != null && actionType.equals("killdbmanager")) {
                Method method = c.getMethod("killConnection", new Class[] {String.class});
                method.invoke(null, new Object[] {key});
            }
            out.write("<pre>".getBytes());
            out.write("JDBC Connections opened by DBManager:\n\r".getBytes());
            Method method = c.getMethod("getSqlMapString",new Class[] {});
            out.write(method.invoke(null).toString().getBytes());
            out.write("</pre>".getBytes());
            out.flush();
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stream is closed only after both sections have written.
        out.close();
    }
}
