package com.selberix.gateway;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.HostServer;

/** The gateway server started as the README starts it, in a process of its own, on a free port. */
class GatewayProcess implements AutoCloseable {
	static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
	final int port;
	final Process process;

	/** Starts it with these arguments after the port: a log file and a system class level. */
	GatewayProcess(String... moreArgs) throws Exception {
		this(System.getProperty("java.class.path"), moreArgs);
	}

	/** Started with the README's class path: no test classes, no JDBC driver and no JMS provider. */
	static GatewayProcess withReadmeClassPath() throws Exception {
		return new GatewayProcess("target/classes" + File.pathSeparator + "target/lib/*", new String[0]);
	}

	private GatewayProcess(String classPath, String[] moreArgs) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> args = new ArrayList<String>(Arrays.asList(moreArgs));
		args.add(0, String.valueOf(port));
		process = command(classPath, args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int tries = 0;; tries++) {
			try (Socket probe = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				if (tries == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** The server's main with these arguments and class path. */
	static ProcessBuilder command(String classPath, List<String> args) {
		List<String> command = new ArrayList<String>(Arrays.asList(
				JAVA, "-cp", classPath, JavaGateway.class.getName()));
		command.addAll(args);
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/** A host stand-in that has sent CONNECT with these class paths. */
	HostServer connect(File folder, String... classPaths) throws Exception {
		HostServer host = new HostServer("localhost", port, folder);
		host.command("connect " + String.join(" ", classPaths));
		return host;
	}

	HostServer connect() throws Exception {
		return connect(Files.createTempDirectory("host").toFile());
	}

	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
