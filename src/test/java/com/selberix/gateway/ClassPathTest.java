/*
 * Checks that a jar which is not on the gateway's class path becomes usable: through a classpath
 * command, through the class paths sent with connect, for loading a class, and for listing and
 * generating the jar's classes. makeJar builds the jar once for all the tests, and each test gets
 * a gateway process of its own, stopped after it.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.HostServer;

public class ClassPathTest {
	private static String jar;
	private GatewayProcess gateway;

	/** A jar of extra.Greeter, which is not on the server's class path. */
	@BeforeClass
	public static void makeJar() throws Exception {
		File folder = Files.createTempDirectory("extra").toFile();
		File source = new File(folder, "Greeter.java");
		Files.write(source.toPath(), ("package extra; public class Greeter {"
				+ " public String greet(String name) { return \"hi \" + name; } }").getBytes());
		// The compiler's run returns 0 on success and writes extra/Greeter.class under the folder,
		// which the jar entry below must match in name.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder.getPath(), source.getPath()));
		jar = new File(folder, "extra.jar").getPath();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("extra/Greeter.class"));
			out.write(Files.readAllBytes(new File(folder, "extra/Greeter.class").toPath()));
		}
	}

	@Before
	public void start() throws Exception {
		gateway = new GatewayProcess();
	}

	@After
	public void stop() throws Exception {
		gateway.close();
	}

	private static void assertGreets(HostServer host) throws Exception {
		assertEquals("Y3 | undefined | undefined", host.command("new extra.Greeter"));
		assertEquals("Y1 | %String | hi bob | undefined | undefined | undefined", host.command("call 1 greet bob"));
	}

	@Test
	public void addToCurrentClasspath() throws Exception {
		HostServer host = gateway.connect();
		assertEquals("YP", host.command("classpath " + jar));
		assertGreets(host);
	}

	@Test
	public void connectWithAClassPathList() throws Exception {
		assertGreets(gateway.connect(Files.createTempDirectory("host").toFile(), jar));
	}

	@Test
	public void loadJavaClass() throws Exception {
		HostServer host = gateway.connect();
		// Before the classpath command the class is not found, so the later success can only come
		// from the added jar.
		assertTrue(host.command("load extra.Greeter").startsWith("Y5 | java.lang.ClassNotFoundException: extra.Greeter\n"));
		host.command("classpath " + jar);
		assertEquals("YZ", host.command("load extra.Greeter"));
	}

	@Test
	public void generateAndListTheClassesOfAJar() throws Exception {
		File saved = GenerationTest.folder();
		HostServer host = gateway.connect(saved);
		assertEquals("YC | 1 | extra.Greeter", host.command("classes " + jar));
		assertEquals("YC | 0", host.command("classes"));
		assertEquals("YL saved extra.Greeter.xml\nY2", host.command("generate " + jar));
		// The generated class is saved in the folder given at connect, and its greet body passes
		// the single argument p0 on to the Java method.
		assertTrue(GenerationTest.read(saved, "extra.Greeter").contains("Quit ..%IR(\"greet\",p0)"));
	}
}
