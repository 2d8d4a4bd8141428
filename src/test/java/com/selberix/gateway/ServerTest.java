/*
 * Starts gateway processes and checks that a start without a port is refused, that sessions
 * connect, ping and disconnect independently, that the log records each request, and that shutdown
 * makes the process exit with 0.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.HostServer;

public class ServerTest {

	@Test
	public void startWithoutPortIsRefused() throws Exception {
		// Started without arguments, the process prints the refusal and exits within 30 seconds.
		Process process = GatewayProcess.command(System.getProperty("java.class.path"), Collections.<String>emptyList()).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertTrue(output, output.contains("Port number must be supplied as the first command line argument"));
	}

	@Test
	public void sessionsConnectPingAndDisconnectEachOnItsOwn() throws Exception {
		File log = File.createTempFile("gateway", ".log");
		try (GatewayProcess gateway = new GatewayProcess(log.getPath())) {
			// This session is built directly so that its raw CONNECT reply can be checked.
			HostServer first = new HostServer("localhost", gateway.port, log.getParentFile());
			assertEquals("Y0 | 0 | 0", first.command("connect"));
			HostServer second = gateway.connect();
			assertEquals("YQ", first.command("ping"));
			assertEquals("Y4", first.command("disconnect"));
			assertEquals("YQ", second.command("ping"));
			// After DISCONNECT the gateway closes the first socket, so the next request fails with
			// IOException while the second session still answers.
			try {
				first.command("ping");
				throw new AssertionError("the session goes on after DISCONNECT");
			} catch (IOException e) {
			}
		}
		String logged = new String(Files.readAllBytes(log.toPath()));
		// The log shows each request's direction marker and name.
		assertTrue(logged, logged.contains(" >> CONNECT\n << CONNECT\n") && logged.contains(" << PING\n")
				&& logged.contains(" << DISCONNECT\n"));
	}

	@Test
	public void shutdownStopsTheServer() throws Exception {
		try (GatewayProcess gateway = new GatewayProcess()) {
			// HostServer returns the IOException message it reads once the gateway closes the
			// socket after shutdown.
			assertEquals("Server closed communication device", gateway.connect().command("shutdown"));
			assertTrue(gateway.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, gateway.process.exitValue());
		}
	}
}
