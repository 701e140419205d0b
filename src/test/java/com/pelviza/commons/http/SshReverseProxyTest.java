/*
 * Starts an in-process SSH server and a local recording HTTP server, then builds SshReverseProxy
 * tunnels from the SSH server back to the HTTP server. Each tunnel must let an HTTP client reach
 * the local server through the proxy's remote port. user.home is pointed at a temporary directory
 * holding the keys and .ssh/known_hosts, and it is restored after the class. Tests cover password,
 * plain-key and passphrase-key logins, and refusal for a wrong password and for a host name absent
 * from known_hosts.
 */
package com.pelviza.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

/**
 * Runs an SSH server (Apache MINA SSHD) on 127.0.0.1 port 22, which JSch always uses: needs root.
 */
public class SshReverseProxyTest {

	private static String originalHome;
	private static Path home;
	private static SshServer sshd;
	private static SimpleHttpServer local;

	@BeforeClass
	public static void startServers() throws Exception {
		originalHome = System.getProperty("user.home");
		home = Files.createTempDirectory("ssh-home");
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve(".ssh"));

		// Two RSA key pairs: one written as is, one protected by the passphrase "phrase". Both
		// public keys go into authorized_keys, so either key can log in as tester.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		key.writePrivateKey(home.resolve("id_rsa").toString());
		KeyPair encrypted = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		encrypted.writePrivateKey(home.resolve("id_rsa_encrypted").toString(), "phrase".getBytes(StandardCharsets.UTF_8));
		try (OutputStream keys = Files.newOutputStream(home.resolve("authorized_keys"))) {
			key.writePublicKey(keys, "tester");
			encrypted.writePublicKey(keys, "tester");
		}

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("host.key")));
		// Password login succeeds only for the pair tester and secret.
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(home.resolve("authorized_keys")));
		// Accepting all forwarding requests lets the server open the remote port a tunnel asks
		// for.
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		PublicKey hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		Files.write(home.resolve(".ssh/known_hosts"), Collections.singletonList("localhost " + PublicKeyEntry.toString(hostKey)), StandardCharsets.UTF_8);

		RecordingHandler handler = new RecordingHandler();
		// The handler is shared by every tunnel in the class and answers with an empty body once
		// its queue is empty. Several replies are queued so each test still gets "local answer".
		for (int i = 0; i < 10; i++) {
			handler.reply(200, "local answer");
		}
		local = new SimpleHttpServer(SimpleHttpServerTest.freePort(), handler);
		local.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		local.stop();
		sshd.stop();
		System.setProperty("user.home", originalHome);
	}

	/**
	 * Every tunnel logs in as tester, names localhost as destHost and sends forwarded connections
	 * to the recording server's port; callers add the credentials.
	 */
	private static SshReverseProxy.Builder tunnel(int destPort) {
		return SshReverseProxy.builder().username("tester").destHost("localhost").destPort(destPort)
				.localHost("localhost").localPort(local.getPort());
	}

	private static void assertForwards(SshReverseProxy proxy) throws Exception {
		proxy.connect();
		try {
			assertTrue(proxy.isConnected() && proxy.isSessionLive());
			HttpClient client = new HttpClient(false, "localhost", proxy.getRemotePort(), null, null, null);
			// The forward may not be ready the moment connect returns, so up to 40 tries, 100
			// apart, wait for the local server's answer through the remote port.
			assertEquals("local answer", client.requestAndRetry("/", 40, 100, "local answer").getResponse());
		} finally {
			proxy.disconnect();
		}
		// After disconnect, both the connection and the session must report down.
		assertFalse(proxy.isConnected() || proxy.isSessionLive());
	}

	@Test
	public void forwardsRemotePortWithPassword() throws Exception {
		assertForwards(tunnel(SimpleHttpServerTest.freePort()).password("secret").build());
	}

	@Test
	public void forwardsRemotePortWithPrivateKeyFile() throws Exception {
		assertForwards(tunnel(SimpleHttpServerTest.freePort()).privateKey(home.resolve("id_rsa").toString()).build());
		// The encrypted key file can only be used once setPassphrase supplies "phrase".
		assertForwards(tunnel(SimpleHttpServerTest.freePort()).privateKey(home.resolve("id_rsa_encrypted").toString())
				.setPassphrase("phrase").build());
	}

	@Test
	public void refusesWrongPasswordAndUnknownHost() throws Exception {
		SshReverseProxy[] refused = { tunnel(SimpleHttpServerTest.freePort()).password("wrong").build(),
				tunnel(SimpleHttpServerTest.freePort()).password("secret").destHost("127.0.0.1").build() };
		String[] reasons = { "Auth fail", "reject HostKey" };
		for (int i = 0; i < refused.length; i++) {
			try {
				refused[i].connect();
				fail("connected: " + refused[i]);
			} catch (JSchException expected) {
				// Reasons are matched by prefix; the full message is passed as the assertion text
				// so a mismatch shows it.
				assertTrue(expected.getMessage(), expected.getMessage().startsWith(reasons[i]));
			}
			assertFalse(refused[i].isConnected());
		}
	}
}
