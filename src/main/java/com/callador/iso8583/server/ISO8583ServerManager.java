/*
 * Manages the single jPOS ISOServer: a lazily created singleton exposes the preferences node, and
 * runServerInThread waits on a daemon thread for the preference store before starting the server.
 * Starting first probes the configured port by binding and releasing it. It then wires a
 * RawChannelExt with ISO87APackagerExt, a Logger and a Listener into an ISOServer that runs on its
 * own thread. The static isoServer reference marks a running server, and a successful stopServer
 * clears it so a later start can proceed.
 */
package com.callador.iso8583.server;

import com.callador.iso8583.channel.RawChannelExt;
import com.callador.iso8583.listener.Listener;
import com.callador.iso8583.packager.ISO87APackagerExt;
import com.callador.iso8583.util.IsoServerLog;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.prefs.Preferences;

import net.paybox.util.prefs.PBXPreferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jpos.core.SimpleConfiguration;
import org.jpos.iso.ISOServer;
import org.jpos.iso.ServerChannel;
import org.jpos.util.LogSource;
import org.jpos.util.Logger;

public class ISO8583ServerManager {
	
	protected static Log LOG = LogFactory.getLog(ISO8583ServerManager.class);
	
	// Singleton object, to only one instance of server will be created
	private static ISO8583ServerManager singleton = null;
	
	/**
	 * Set by startServer and cleared only by a successful stopServer. While it is non-null,
	 * further starts are refused.
	 */
	protected static ISOServer isoServer = null;
	
	/**
	 * This is the channel handed to ISOServer, and stopServer disconnects it before shutting the
	 * server down.
	 */
	protected ServerChannel channel = null;
	
	/**
	 * Settings live in the system preference tree, under this class's package node plus a child
	 * named after the class. The port, processor class and response code are therefore shared by
	 * all users on the host.
	 */
	public Preferences getPreferences(){
		return Preferences.systemNodeForPackage(ISO8583ServerManager.class).node(ISO8583ServerManager.class.getSimpleName());
	}
	
	private ISO8583ServerManager() {
		LOG.info("ISOServerManager object created");
	}
	
	/**
	 * Returns the singleton of ISO8583ServerManager.
     *
     * @return the singleton of ISO8583ServerManager
     */
	
	public static synchronized ISO8583ServerManager getSingleton() {
		// Lazy creation relies on the method being synchronized. Without that, two threads could
		// each construct an instance.
		if (singleton == null) {
			singleton = new ISO8583ServerManager();
		}
		
		// NOTE: This getSingleton MUST BE SYNCHRONZED
		
		return singleton;
	}
	
	/**
	 * Returns at once. Because the thread is a daemon, the server keeps running only while some
	 * non-daemon thread keeps the JVM alive.
	 */
	public void runServerInThread() {
		// Run the server thread
		Thread t = new Thread() {
            public void run() {
    			LOG.info("Waiting for preferences to be available");
    			// Polls every 500 ms until the backing store is ready, since startServer reads the
    			// port from preferences. An interrupt abandons the startup.
    			while (!PBXPreferences.isBackingStoreAvailable()) {
    				try {
    					Thread.sleep(500);
    				} catch (InterruptedException e) {
    					LOG.error("Something BAD happened!", e);
    					return;
    				}
    			}
    			LOG.info("Preferences available. Continue iso8583server initialization...");
				try {
					startServer();
				} catch (Exception e) {
					LOG.error(e.getMessage());
					e.printStackTrace();
				}
            }
        };
        t.setDaemon(true);

        t.start();
	}
	
	
	private boolean startServer() throws Exception{
		
		boolean result = true;
		
		// A port that cannot be bound, such as the default 3000 when another process holds it,
		// makes this return false before anything is created.
		if (isAnotherInstanceRunning()==true) {
			LOG.info("Server is already started. Returning from startServer()");
			return false;
		}
		
		if (isoServer == null)
		{
			Logger logger = new Logger();
			  
			// Add the server log listener
			logger.addListener(new IsoServerLog());
	
			// Create the channel object
			channel = new RawChannelExt ();
			channel.setPackager (new ISO87APackagerExt());
    		
			((LogSource)channel).setLogger (logger, "channel");
	
			// Read the port number from Preferences and start the server accordingly
			int port = getPreferences().getInt("listener.port", 3000);
			
			if (LOG.isInfoEnabled()) {
				LOG.info("Listening on port: " + port);
			}
	
			// Instantiate the isoServer
			isoServer = new ISOServer (port, channel, null);
			isoServer.setConfiguration (new SimpleConfiguration());
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("startServer isoServer created...");
			}
	
			isoServer.setLogger (logger, "server");
			
			// Add the ISO Message handler. This handler parse send the request message to 
			// interpreter and send response received from interpreter in response message
			isoServer.addISORequestListener(new Listener());
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Starting isoServer...");
			}
			
			// ISOServer's run loop accepts connections, so it gets its own thread to keep
			// startServer from blocking.
			new Thread (isoServer).start(); 
			
			if (LOG.isInfoEnabled()) {
				LOG.info("Server started successfully.");
			}
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("startServer ends...");
			}
		}
		else {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Server is already running, it should be stopped before starting again.");
			}
			result =  false;
		}

		return result;
	}
	
	public void stopServer()
	{
		if (LOG.isDebugEnabled()) {
			LOG.debug("stopServer begins...");
		}
		
		// If no any server running - do nothing
		if (isoServer == null){
			if (LOG.isWarnEnabled()) {
				LOG.warn("No any instance of running server found!");
			}
			
			return;
		}

		try {
			LOG.debug("calling channel.disconnect()");
			// isoServer is nulled only when both calls succeed. After an exception the reference
			// stays set, and startServer keeps refusing to start.
			channel.disconnect();
			LOG.debug("calling isoServer.shutdown()");
			isoServer.shutdown();
			LOG.debug("isoServer.shutdown() finished");
			isoServer = null;
		} catch (IOException e) {
			LOG.error("Error: ", e);
			e.printStackTrace();
		}
		catch (Throwable e) {
			LOG.error("Error: ", e);
			e.printStackTrace();
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("stopServer ends...");
		}
	}
	
	/**
	 * Tries to bind the listener port: if that succeeds, nothing else holds it and the socket is
	 * closed again. Any IOException, not only BindException, is reported as another instance
	 * running.
	 */
	private boolean isAnotherInstanceRunning() {
		ServerSocket socket = null;
		
		final int port = getPreferences().getInt("listener.port", 3000);
		
		try {
			if(LOG.isInfoEnabled()) {
				LOG.info("To check the single instance of servlet liistening on port: " + port);
			}

			socket = new ServerSocket (port);
		} catch (BindException exc) {
			if(LOG.isErrorEnabled()) {
				LOG.error("Server is already listening to port " + port);
				LOG.error(exc);
			}
			return true;
		} catch (IOException exc) {
			if(LOG.isErrorEnabled()) {
				LOG.error(exc.getMessage());
				LOG.error("ERROR: " + exc);
			}
			return true;
		}
		
		try {
			if(LOG.isInfoEnabled()) {
				LOG.info("No other instance of ISO8583 server found, closing port: " + port);
			}
			// Closing releases the port so that ISOServer can bind it right afterwards.
			if (socket != null && !socket.isClosed()){
				socket.close();
			}
		} catch (IOException e) {
			if(LOG.isErrorEnabled()) {
				LOG.error("ERROR: " + e);
			}
		}

		return false;
	}
}
