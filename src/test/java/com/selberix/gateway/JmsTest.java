/*
 * Drives an in-VM ActiveMQ broker entirely through Java object calls from the host. The setup
 * builds a factory, connection, session, queue "jobs", producer and consumer, and each test sends
 * text messages. The messages are taken back either through the gateway's JMS alert exchange
 * (detach, then jms and done for each message) or by calling receive directly on the consumer.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HostServer;

public class JmsTest {
	private GatewayProcess gateway;
	private HostServer host;

	/** The provider comes in CONNECT's class path list. Orefs 1 to 6: factory, connection, session, queue, producer and consumer. */
	@Before
	public void connect() throws Exception {
		gateway = GatewayProcess.withReadmeClassPath();
		// The whole test class path, the broker included, goes as CONNECT's class path list.
		host = gateway.connect(Files.createTempDirectory("host").toFile(), System.getProperty("java.class.path").split(File.pathSeparator));
		// createSession(false, 1) asks for a session without transactions using acknowledge mode
		// 1; the consumer's argument is typed as a Destination so the overload matches.
		for (String command : new String[] {
				"new org.apache.activemq.ActiveMQConnectionFactory %String:vm://localhost?broker.persistent=false",
				"call 1 createConnection", "call 2 start", "call 2 createSession %Boolean:0 %Integer:1",
				"call 3 createQueue jobs", "call 3 createProducer 4", "call 3 createConsumer javax.jms.Destination:4" })
			host.command(command);
	}

	@After
	public void stop() throws Exception {
		gateway.close();
	}

	/**
	 * createTextMessage returns a new object that gets the next oref through Y9, so the caller
	 * must pass that oref (7, then 8) for send to use.
	 */
	private void send(int oref, String text) throws Exception {
		host.command("call 3 createTextMessage %String:" + text);
		assertEquals("Y1 | undefined | undefined | undefined", host.command("call 5 send javax.jms.Message:" + oref));
	}

	@Test(timeout = 60000)
	public void alertsHandTheMessagesToTheHost() throws Exception {
		send(7, "first");
		send(8, "second");
		// The JMSGateway wraps the consumer at oref 6 and takes oref 9.
		assertEquals("Y3 | undefined | undefined", host.command("new com.selberix.gateway.JMSGateway 6"));
		host.command("detach");
		// After detach, the gateway sends YN for each message; HostServer gives the message the
		// next oref and answers YG, and the reply names the message's type.
		assertEquals("YN -> 10\nYG | javax.jms.TextMessage", host.command("jms"));
		assertEquals("Y1 | %String | first | undefined | undefined", host.command("call 10 getText"));
		// done finishes one message before the next YN is awaited.
		host.command("done");
		assertEquals("YN -> 11\nYG | javax.jms.TextMessage", host.command("jms"));
		assertEquals("Y1 | %String | second | undefined | undefined", host.command("call 11 getText"));
		host.command("done");
	}

	@Test(timeout = 60000)
	public void receiveAnswersTheSpecificMessageType() throws Exception {
		send(7, "hello");
		// receive hands back the message under its specific type, with oref 8 through Y9.
		assertEquals("Y9 javax.jms.TextMessage -> 8\nY1 | javax.jms.TextMessage | 8 | undefined | undefined | undefined",
				host.command("call 6 receive %Integer:1000"));
		assertEquals("Y1 | %String | hello | undefined | undefined", host.command("call 8 getText"));
		// With the queue empty, receive waits 100 ms and returns null.
		assertEquals("Y1 | null | null | undefined | undefined | undefined", host.command("call 6 receive %Integer:100"));
	}
}
