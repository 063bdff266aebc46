/*
 * Ties the ISO 8583 server to the servlet container's lifecycle. init asks the singleton
 * ISO8583ServerManager to run the server on a thread, destroy asks it to stop the server, and
 * doGet and finalize only write log lines.
 */
package com.callador.iso8583;

import com.callador.iso8583.server.ISO8583ServerManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Iso8583StartupServlet extends HttpServlet {

    private static final long serialVersionUID = -8946265628106483720L;

    protected static Log LOG = LogFactory.getLog(Iso8583StartupServlet.class);

    @Override
    public void init(final ServletConfig config) throws ServletException {
        LOG.info("Iso8583StartupServlet.init is invoked....");
        // The server is reached only through the shared singleton, so the stopServer call in
        // destroy acts on the same manager started here.
        ISO8583ServerManager.getSingleton().runServerInThread();
        return;
    }

    @Override
    protected void doGet(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException, IOException {
        LOG.info("doGet " + this);
        return;
    }

    @Override
    public void destroy() {
        // Any exception from stopping the server is logged and printed here instead of being
        // rethrown, so destroy always returns normally to the container.
        try {
            LOG.info("destroy " + this);

            // Stop the ISO server
            ISO8583ServerManager.getSingleton().stopServer();
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Error while destroying servlet: " + ex);
            }
            ex.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        LOG.info("finalize " + this);
    }

}
