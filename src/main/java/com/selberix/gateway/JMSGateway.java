package com.selberix.gateway;

import com.selberix.jdbc.SysListProxy;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Hands the messages of a JMS consumer to the host. The host makes one through GET_JAVA_PROXY
 * on a session, which it takes over, then detaches that session (JAVA_BINDING_DETACH). For each
 * message it sends MESSAGE_JMS_MESSAGE_ALERT and serves the host's requests, the first of them
 * JMS_GET_MESSAGE, until the host ends the alert with a message that the gateway doesn't handle.
 */
public class JMSGateway extends JavaGateway implements MessageListener {
	private static final Class[] MESSAGE_TYPES = { TextMessage.class, BytesMessage.class, MapMessage.class,
			ObjectMessage.class, StreamMessage.class };

	private JavaGateway session;
	private Message message;

	public JMSGateway(MessageConsumer consumer) throws Exception {
		super();
		session = (JavaGateway) Thread.currentThread();
		socket = session.socket;
		inMessage = session.inMessage;
		outMessage = session.outMessage;
		logFile = session.logFile;
		orefRegistry = session.orefRegistry;
		orefToClassMap = session.orefToClassMap;
		onDestructRegistry = session.onDestructRegistry;
		setRedirect();
		consumer.setMessageListener(this);
	}

	/** The JMS message interface that the class implements, else javax.jms.Message. */
	public static String getSpecificMessageType(Class messageClass) {
		for (Class type : MESSAGE_TYPES)
			if (type.isAssignableFrom(messageClass))
				return type.getName();
		return Message.class.getName();
	}

	public void onMessage(Message message) {
		try {
			session.join();
			this.message = message;
			if (logFile != null)
				logFile.logApi(" >> JMS_MESSAGE_ALERT");
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_JMS_MESSAGE_ALERT);
			outMessage.send(0);
			run(true);
			if (logFile != null)
				logFile.logApi(" << JMS_MESSAGE_ALERT");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Registers the message of the current alert under the oref that the host gives it. */
	void getJMSMessage() throws Exception {
		try {
			String oref = SysListProxy.getString(inMessage.wire);
			if (logFile != null)
				logFile.logApi(" >> JMS_GET_MESSAGE: " + oref);
			String type = getSpecificMessageType(message.getClass());
			orefRegistry.put(oref, message);
			orefToClassMap.put(oref, type);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_JMS_GET_MESSAGE);
			SysListProxy.setString(outMessage.wire, type);
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << JMS_GET_MESSAGE");
		} catch (Throwable e) {
			processException(e);
		}
	}
}
