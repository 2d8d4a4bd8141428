/*
 * Calls Java objects from a host session: constructors, instance and static methods, overloads,
 * field access, arrays, printed output, exceptions and destruct callbacks. Before each test,
 * Point(3,4) gets oref 1 and Circle(2, point 1) gets oref 2. HostServer hands out orefs by
 * counting up, both on "new" and on each Y9 callback for an object a method returns. A reply
 * prints as its header and items joined by " | ".
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HostServer;

public class JavaObjectsTest {
	private static final String CIRCLE = "com.selberix.sample.Circle";
	private GatewayProcess gateway;
	private HostServer host;

	@Before
	public void connect() throws Exception {
		gateway = new GatewayProcess();
		host = gateway.connect();
		// Plain arguments are sent autotyped, and the gateway matches them to Point(int,int).
		assertEquals("Y3 | undefined | undefined", host.command("new com.selberix.sample.geo.Point 3 4"));
		// Typed arguments make this an overloaded call, which picks Circle(int, Point) with the
		// Point at oref 1.
		assertEquals("Y3 | undefined | undefined", host.command("new " + CIRCLE + " %Integer:2 com.selberix.sample.geo.Point:1"));
	}

	@After
	public void stop() throws Exception {
		gateway.close();
	}

	/**
	 * Compares only the start of the reply, for replies whose tail the test does not pin down.
	 */
	private void assertReply(String expected, String command) throws Exception {
		String reply = host.command(command);
		assertTrue(reply, reply.startsWith(expected));
	}

	@Test
	public void callsInstanceStaticAndOverloadedMethods() throws Exception {
		// describe comes from Base and uses the inherited name field, which is still "base".
		assertEquals("Y1 | %String | I am base | undefined | undefined", host.command("call 2 describe"));
		// A static method is called with the class name instead of an oref; nothing has been
		// closed yet, so it answers 0.
		assertEquals("Y1 | %Integer | 0 | undefined | undefined", host.command("call " + CIRCLE + " closedCount"));
		// grow(long) with 3 on radius 2 gives 2+3 = 5.
		assertEquals("Y1 | %Integer | 5 | undefined | undefined | undefined", host.command("call 2 grow %Integer:3"));
		// The plain "1" resolves to the Point at oref 1, which is also the center, so |3-3|+|4-4|
		// = 0.
		assertEquals("Y1 | %Integer | 0 | undefined | undefined | undefined", host.command("call 2 distanceTo 1"));
		assertEquals("Y1 | %Integer | 0 | undefined | undefined | undefined",
				host.command("call 2 distanceTo com.selberix.sample.geo.Point:1"));
	}

	@Test
	public void readsAndWritesPublicFields() throws Exception {
		// getradius and setradius are not Circle methods; the gateway serves them as accessors of
		// the public field radius.
		assertEquals("Y1 | %Integer | 2", host.command("call 2 getradius"));
		assertEquals("Y1", host.command("call 2 setradius 7"));
		// In these replies the number after each field name is 0 for a plain value, 1 for an oref
		// and 2 for a list; marks is still null.
		assertEquals("YF | 4 | radius | 0 | 7 | center | 1 | 1 | marks | 0 | null | name | 0 | base", host.command("fetch 2"));
		// The fields sent include the inherited name, and marks gets a one-element array that
		// holds the Point at oref 1.
		assertEquals("YS", host.command("send 2 radius=9 name=round marks=[1]"));
		assertEquals("Y1 | %String | I am round | undefined | undefined", host.command("call 2 describe"));
		assertEquals("Y1 | %Integer | 9", host.command("call 2 getradius"));
		assertEquals("YF | 4 | radius | 0 | 9 | center | 1 | 1 | marks | 2 | %ListOfObjects | 1 | 1 | name | 0 | round",
				host.command("fetch 2"));
		assertEquals("Y1", host.command("call 2 setradius %Integer:4"));
		assertEquals("Y1 | %Integer | 4", host.command("call 2 getradius"));
	}

	@Test
	public void registersTheNewObjectsThatMethodsReturn() throws Exception {
		// moved returns a new Point, so the Y9 callback gives it oref 3 before the Y1 reply
		// arrives; its x is 3+5 = 8.
		assertEquals("Y9 com.selberix.sample.geo.Point -> 3\n"
				+ "Y1 | com.selberix.sample.geo.Point | 3 | undefined | undefined | undefined", host.command("call 2 moved 5"));
		assertEquals("Y1 | %Integer | 8", host.command("call 3 getx"));
		// The center is already known as oref 1, so no Y9 comes, and the type item prints as null.
		assertEquals("Y1 | null | 1", host.command("call 2 getcenter"));
	}

	@Test
	public void passesAndReturnsArrays() throws Exception {
		// The reply carries the result list {2,4,6} and then the argument array {1,2,3} as it was
		// passed.
		assertEquals("Y1 | %ListOfDataTypes | 3 | 2 | 4 | 6 | %ListOfDataTypes | 3 | 1 | 2 | 3 | undefined | undefined",
				host.command("call 2 doubled [1,2,3]"));
		assertEquals("Y1 | %ListOfDataTypes | 2 | hi ann | hi bob | %ListOfDataTypes | 2 | ann | bob | undefined | undefined",
				host.command("call 2 greetings [ann,bob]"));
		// Only the new Point(0,0) gets an oref (3); the center in the same array stays at oref 1.
		assertEquals("Y9 com.selberix.sample.geo.Point -> 3\nY1 | %ListOfObjects | 2 | 3 | 1 | undefined | undefined",
				host.command("call 2 originAndCenter"));
	}

	@Test
	public void answersWithPrintedOutputOrTheException() throws Exception {
		// The text that shout prints comes back within the reply.
		assertEquals("Y1 | undefined | HELLO\n | undefined", host.command("call 2 shout hello"));
		// An exception thrown by the method answers Y5 with the exception's class and message.
		assertReply("Y5 | java.lang.IllegalStateException: boom\n", "call 2 fail boom");
		// HostServer only queues the release and sends it at the start of the next Y1, so the call
		// that follows already finds no object.
		host.command("release 2");
		assertReply("Y5 | java.lang.Exception: Corresponding Java object not found: make sure you called a constructor",
				"call 2 describe");
	}

	@Test
	public void runsDestructCallbacksOnReleaseAndAtDisconnect() throws Exception {
		assertEquals("YR", host.command("ondestruct 2 close"));
		// A Circle with no radius gets oref 3 and a destruct callback of its own.
		host.command("new " + CIRCLE);
		assertEquals("YR", host.command("ondestruct 3 close"));
		host.command("release 2");
		// Releasing oref 2 runs its close, which prints "closed 2" because the radius is 2 and
		// raises the static count to 1.
		assertEquals("Y1 | %Integer | 1 | closed 2\n | undefined", host.command("call " + CIRCLE + " closedCount"));
		host.command("disconnect");
		HostServer next = gateway.connect();
		// Disconnecting runs the callback of oref 3 in a session that has already ended, so a new
		// session polls until the shared count reaches 2.
		assertEquals("Y1 | %Integer | 2 | undefined | undefined", closedCount(next, 2));

		// A host that ends without DISCONNECT
		Process ended = new ProcessBuilder(GatewayProcess.JAVA, "-cp", "target/classes", "stubs/HostServer.java", "localhost",
				String.valueOf(gateway.port)).start();
		ended.getOutputStream().write(("connect\nnew " + CIRCLE + "\nondestruct 1 close\n").getBytes());
		ended.getOutputStream().close();
		assertEquals(0, ended.waitFor());
		assertTrue(closedCount(next, 3).startsWith("Y1 | %Integer | 3 |"));
	}

	/** Asks until closedCount gives count: a session's clean-up runs after it has ended. */
	private String closedCount(HostServer host, int count) throws Exception {
		String reply = "";
		// At most 50 tries 100 ms apart; the last reply is returned even if it never matched, and
		// the caller's assertion then shows it.
		for (int tries = 0; tries < 50 && !reply.contains("| " + count + " |"); tries++) {
			Thread.sleep(100);
			reply = host.command("call " + CIRCLE + " closedCount");
		}
		return reply;
	}

	@Test
	public void overloadsMatchByWideningAndInstanceMethodsNeedAnObject() throws Exception {
		// An int argument widens to both double and long, so both scale overloads match and the
		// call is refused.
		assertReply("Y5 | java.lang.Exception: Multiple matches found for overloaded method: scale", "call 2 scale %Integer:2");
		// Only scale(double) takes a float: 2 * 1.5 = 3.0.
		assertEquals("Y1 | %Float | 3.0 | undefined | undefined | undefined", host.command("call 2 scale %Float:1.5"));
		// A String widens to neither long overload of grow.
		assertReply("Y5 | java.lang.Exception: Method not found: grow", "call 2 grow %String:x");
		// Instance methods called by class name have no object to run on, whether the method is
		// inherited or declared here.
		assertReply("Y5 | java.lang.Exception: Corresponding Java object not found", "call " + CIRCLE + " describe");
		assertReply("Y5 | java.lang.Exception: Corresponding Java object not found", "call " + CIRCLE + " grow %Integer:1");
		// A static method can still be reached through an instance oref.
		assertEquals("Y1 | %Integer | 0 | undefined | undefined", host.command("call 2 closedCount"));
	}
}
