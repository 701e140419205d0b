package com.pelviza.commons.http;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a Jetty HTTP Server on a specific port serving a specific Handler, which is initialized and started on its own thread.
 * 
 */
public class SimpleHttpServer {
	/**
	 * Shared by all instances; startup failures on the server thread are logged here.
	 */
	public static final Logger log = LoggerFactory.getLogger(SimpleHttpServer.class);
	
	private final int port;
	private final Handler handler;
	private final Server server;
	
	/**
	 * Volatile because the server thread and stop() write it while any thread may read it through
	 * isRunning().
	 */
	private volatile boolean running = false;
	private Thread serverThread = null;
	/**
	 * Set on the server thread when Jetty fails to start, and thrown by start().
	 */
	private volatile Exception startFailure = null;

	
	/**
	 * Creates a new Jetty HTTP Server that serves a certain Handler.
	 * 
	 * @param port - the port to run the HTTP Server on.
	 * @param handler - the Handler this HTTP Server should serve
	 */
	public SimpleHttpServer(int port, Handler handler) {
		server = new Server(port);
		this.port = port;
		this.handler = handler;
	}



	/**
	 * Starts the HTTP server thread. See HttpServerThread inner class.
	 * 
	 * @throws Exception - errors starting the server
	 */
	public void start() throws Exception {
		// Returns once Jetty is listening. If Jetty fails to start, the thread ends and its
		// failure is thrown here.
		startFailure = null;
		serverThread = new Thread(new HttpServerThread());
		serverThread.start();
		while (serverThread.isAlive() && !server.isStarted()) {
			serverThread.join(10);
		}
		if (startFailure != null) {
			throw startFailure;
		}
	}
	
	/**
	 * Stops the HTTP server
	 * 
	 * @throws Exception - errors stopping the server
	 */
	public void stop() throws Exception {
		server.stop();
		running = false;
	}
	
	
	/**
	 * Returns true if running
	 * @return true if running
	 */
	public boolean isRunning() {
		return running;
	}
	
	
	/**
	 * Returns the port this HTTP Server is using
	 * @return the port this HTTP Server is using
	 */
	public int getPort() {
		return port;
	}
	
	

	private class HttpServerThread implements Runnable {
		@Override
		public void run() {
			// Set before Jetty starts and reset in the catch if server.start fails.
			running = true;
			ContextHandler context = new ContextHandler();
			// Mounting at "/" sends every request path to the wrapped handler.
			context.setContextPath("/");
			context.setResourceBase(".");
			context.setClassLoader(Thread.currentThread().getContextClassLoader());
			context.setHandler(handler);
			server.setHandler(context);
		 	try {
				server.start();
				// Blocks this thread until the server stops, so the thread lives as long as the
				// server.
				server.join();
			} catch (Exception e) {
				running = false;
				startFailure = e;
				log.error("Problem starting Jetty HTTP server on port "+port, e);
			}
		}
	}


}
