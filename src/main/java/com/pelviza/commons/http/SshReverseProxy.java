package com.pelviza.commons.http;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH Reverse Proxy class. Contains configuration parameters for an SSH Reverse Proxy.
 * To use it, create it with the builder and then call 'connect()'. When finished,
 * call 'disconnect()' which closes the connection and stops the background thread.
 *
 *
 */
public class SshReverseProxy {
	private static final Logger log = LoggerFactory.getLogger(SshReverseProxy.class);
	
	private final String username;
	private final String password;
	private final String destHost;
	private final int destPort;
	private final String localHost;
	private final int localPort;
	private final String privateKey;
	private final String passphrase;
	private Session session = null;
	private boolean connected = false;

	private SshReverseProxy(Builder builder) {
		this.username = builder.username;
		this.password = builder.password;
		this.destHost = builder.destHost;
		this.destPort = builder.destPort;
		this.localHost = builder.localHost;
		this.localPort = builder.localPort;
		this.privateKey = builder.privateKey;
		this.passphrase = builder.passphrase;
	}

	/**
	 * Connects the SSH session, using the private key if not null, and sets up
	 * the remote port forwarding.
	 * 
	 * @throws JSchException if there is an error with jsch while connecting
	 */
	public void connect() throws JSchException {
	     JSch jsch = new JSch();
	     // JSch checks the host key against this file. An unlisted host raises a yes/no prompt,
	     // which MyUserInfo refuses, so the host must already be listed there.
	     jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
	     
	     session = jsch.getSession(username, destHost);
	     // Keeps the session's background thread from holding the JVM open.
	     session.setDaemonThread(true);
	     UserInfo user = new MyUserInfo();
	     session.setUserInfo(user);
	     
	     // The identity must be added before session.connect, because keys are offered during
	     // authentication. JSch reads this value as a key file path.
	     if (privateKey!=null) {
	    	 jsch.addIdentity(privateKey);
	     }
	     
		session.connect();
		// Remote forwarding: connections to destPort on destHost are carried back to
		// localHost:localPort as resolved on this machine. It needs the live session, so it must
		// follow connect.
		session.setPortForwardingR(destPort, localHost, localPort);
		
		if (log.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder("Forwarding ");
			sb.append(destHost).append(":").append(destPort);
			sb.append(" to ").append(localHost).append(":").append(localPort);
			log.info(sb.toString());
		}
		
		// Reached only when both the login and the forwarding succeed. An exception above leaves
		// this false, with a non-null session.
		connected = true;
	}
	
	/**
	 * Disconnects the session, if it's active.
	 * 
	 */
	public void disconnect() {
		// Before connect this does nothing. The session reference is kept, so isSessionLive()
		// reads false afterwards while connected is also false.
		if (session!=null) {
			session.disconnect();
			connected = false;
			log.trace("SSH Reverse Proxy was disconnected.");
		}
	}

	/**
	 * Returns true if it's in the connected state.
	 * 
	 * @return Returns true if it's in the connected state.
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * If a valid session exists, and it's  in the connected state.
	 * 
	 * @return If a valid session exists, and it's  in the connected state.
	 */
	public boolean isSessionLive() {
		return session!=null && session.isConnected();
	}

	/**
	 * Gets a new instance of a builder.
	 * 
	 * @return Gets a new instance of a builder.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns the hostname of the remote side.
	 * 
	 * @return Returns the hostname of the remote side.
	 */
	public String getRemoteHostname() {
		return destHost;
	}

	/**
	 * Returns the remote port for this tunnel.
	 * 
	 * @return Returns the remote port for this tunnel.
	 */
	public int getRemotePort() {
		return destPort;
	}

	/**
	 * Returns the local hostname.
	 * 
	 * @return Returns the local hostname.
	 */
	public String getLocalHost() {
		return localHost;
	}

	/**
	 * Returns the local port number.
	 * 
	 * @return Returns the local port number.
	 */
	public int getLocalPort() {
		return localPort;
	}

	
	@Override
	public String toString() {
		return "SshReverseProxy [username=" + username + ", destHost="
				+ destHost + ", destPort=" + destPort + ", localHost="
				+ localHost + ", localPort=" + localPort + ", privateKey="
				+ privateKey + ", session=" + session + ", connected="
				+ connected + "]";
	}


	/**
	 * Answers JSch's interactive prompts without a user, from the values given to the builder.
	 */
	class MyUserInfo implements UserInfo {
		@Override
		public String getPassphrase() { 
			return passphrase; 
		}
		@Override
		public String getPassword() { 
			return password;
		}
		@Override
		public boolean promptPassword(String message){
			log.trace("Password was prompted for SSH.");
			return true;
		}
		@Override
		public boolean promptPassphrase(String message){ 
			log.trace("Passphrase was prompted for SSH.");
			// JSch then reads getPassphrase(); without one the encrypted key is skipped.
			return passphrase != null;
		}
		@Override
		public boolean promptYesNo(String message){
			log.warn("Received the following prompt message on SSH:\n"+message);
			return false;
		}
		@Override
		public void showMessage(String message){
			log.info("Message received on SSH: "+message);
		}
	}



	/***************************************************************************
	 * Builder for an SSH Reverse Proxy. Uses the standard builder pattern.
	 * 
	 *
	 */
	public static class Builder {
		/**
		 * Defaults apply to any field whose setter is not called before build().
		 */
		private String username = "ubuntu";
		private String password = "";
		private String destHost = "proxy-host.example";
		private int destPort = 3000;
		private String localHost = "localhost";
		private int localPort = 8080;
		private String privateKey = null;
		private String passphrase = null;
		
		/**
		 * Sets the username for the secure connection.
		 * 
		 * @param username The username for the secure connection.
		 * 
		 * @return This builder.
		 */
		public Builder username(String username) {
			this.username = username;
			return this;
		}
		
		/**
		 * Sets the password.
		 * 
		 * @param password The password.
		 * 
		 * @return This builder.
		 */
		public Builder password(String password) {
			this.password = password;
			return this;
		}
		
		/**
		 * Sets the remote host name.
		 * 
		 * @param host The remote host name.
		 * 
		 * @return This builder.
		 */
		public Builder destHost(String host) {
			this.destHost = host;
			return this;
		}
		
		/**
		 * Sets the remote port number.
		 * 
		 * @param port The remote port number.
		 * 
		 * @return This builder.
		 */
		public Builder destPort(int port) {
			this.destPort = port;
			return this;
		}
		
		/**
		 * Sets the local host name.
		 * 
		 * @param host The local host name.
		 * 
		 * @return This builder.
		 */
		public Builder localHost(String host) {
			this.localHost = host;
			return this;
		}
		
		/**
		 * Sets the local port number.
		 * 
		 * @param port The local port number.
		 * 
		 * @return This builder.
		 */
		public Builder localPort(int port) {
			this.localPort = port;
			return this;
		}
		
		/**
		 * Sets the private key to use.
		 * 
		 * @param key The private key to use.
		 * 
		 * @return This builder.
		 */
		public Builder privateKey(String key) {
			this.privateKey = key;
			return this;
		}

		/**
		 * Sets the passphrase.
		 * 
		 * @param passphrase The passphrase.
		 * 
		 * @return This builder.
		 */
		public Builder setPassphrase(String passphrase) {
			this.passphrase = passphrase;
			return this;
		}
		
		
		/**
		 * Returns a new instance of an ssh reverse proxy client.  After calling
		 * 'connect()' the connection to the remote server will be active.
		 * 
		 * @return The SshReverseProxy object
		 */
		public SshReverseProxy build() {
			// Values are copied into the new object, so later builder changes do not affect it.
			// Nothing is validated here.
			return new SshReverseProxy(this);
		}
	}

	
}
