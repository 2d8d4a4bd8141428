/*
 * Runs a socket server that lets a remote client create Java objects, call their methods and
 * fields by reflection, generate proxy classes and relay JDBC messages. main accepts each
 * connection and starts one gateway thread per socket. run reads a header code, processMessage
 * dispatches it, and each handler reads its arguments from inMessage.wire, acts, then writes a
 * reply header and body to outMessage.wire before send. Per session, orefRegistry maps the
 * client's string handles (orefs) to live Java objects, while the static reflection caches and the
 * class loader are shared by all sessions. CONNECT is expected first, since it builds the
 * connection and installs the output redirection that call replies read; most handlers turn
 * failures into an exception-raised reply instead of ending the session.
 */
package com.selberix.gateway;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.jdbcgateway.JDBCGateway;
import com.selberix.jdbcgateway.JDBCGatewayHelper;
import com.selberix.util.ImportClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the main class for the Java gateway server.  It listens for 
 * messages from Cache(R) and carries out requested actions, 
 * such as generating Cache proxy classes for available Java classes.
 */
public class JavaGateway extends Thread {
	// Messages between server and client
	static final int 	PROTOCOL_VERSION 					= 0; // internal protocol version

	/**
	 * Two-byte headers that SysListProxy.writeHeader puts at the start of each outgoing message;
	 * handlers answer a request with the header of the same name, e.g. connect answers CONNECT
	 * with MESSAGE_CONNECT.
	 */
	static final byte[] MESSAGE_CONNECT                     = {'Y', '0'};
	static final byte[] MESSAGE_EXECUTE_METHOD              = {'Y', '1'};
	static final byte[] MESSAGE_GENERATE_CLASSES            = {'Y', '2'};
	static final byte[] MESSAGE_GET_JAVA_PROXY              = {'Y', '3'};
	static final byte[] MESSAGE_DISCONNECT                  = {'Y', '4'};
	static final byte[] MESSAGE_EXCEPTION_RAISED            = {'Y', '5'};
	static final byte[] MESSAGE_SHUTDOWN                    = {'Y', '6'};
	static final byte[] MESSAGE_JAVA_OBJECT_CREATED         = {'Y', '9'};
	static final byte[] MESSAGE_JAVA_BINDING_ATTACH         = {'Y', 'B'};
	static final byte[] MESSAGE_GET_AVAILABLE_CLASSES       = {'Y', 'C'};
	static final byte[] MESSAGE_JAVA_BINDING_DETACH         = {'Y', 'D'};
	static final byte[] MESSAGE_JMS_GET_MESSAGE             = {'Y', 'G'};
    static final byte[] MESSAGE_LOAD_COS_CLASS              = {'Y','L'};
    static final byte[] MESSAGE_JMS_MESSAGE_ALERT           = {'Y','N'};
    static final byte[] MESSAGE_GET_TIMESTAMP               = {'Y','T'};
    static final byte[] MESSAGE_LOAD_JAVA_CLASS             = {'Y','Z'};
    
	static final byte[] MESSAGE_ADD_TO_CURRENT_CLASSPATH    = {'Y', 'P'};
	static final byte[] MESSAGE_PING                        = {'Y', 'Q'};
	static final byte[] MESSAGE_FETCH_OBJECT                = {'Y', 'F'};
	static final byte[] MESSAGE_SEND_OBJECT                 = {'Y', 'S'}; 
	static final byte[] MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK = {'Y', 'R'};
	public static final byte[] MESSAGE_JDBC_GATEWAY             = {'Y','M'};
    
	// Message codes
	static final int CONNECT 			= 0;
	/**
	 * Values returned by inMessage.readHeader and switched on in processMessage; EXCEPTION_RAISED,
	 * JAVA_OBJECT_CREATED, JAVA_BINDING_ATTACH, GET_TIMESTAMP and LOAD_COS_CLASS have no case
	 * there and fall to its default branch.
	 */
	static final int EXECUTE_METHOD		= 1;
	static final int GENERATE_CLASSES	= 2;
	static final int GET_JAVA_PROXY 	= 3;
	static final int DISCONNECT 		= 4;
	static final int EXCEPTION_RAISED 	= 5;
	static final int SHUTDOWN 			= 6;
	static final int JAVA_OBJECT_CREATED = 9;
	static final int JAVA_BINDING_ATTACH = 18;
	static final int GET_AVAILABLE_CLASSES = 19;
	static final int JAVA_BINDING_DETACH = 20;
	static final int FETCH_OBJECT = 22;
	static final int JMS_GET_MESSAGE = 23;
	static final int GET_TIMESTAMP = 36;
	static final int LOAD_JAVA_CLASS = 42;
	
	static final int ADD_TO_CURRENT_CLASSPATH = 32;
	static final int PING = 33;
	static final int LOAD_COS_CLASS = 28;
	static final int JDBC_GATEWAY_MESSAGE = 29;
	static final int REGISTER_ON_DESTRUCT_CALLBACK = 34;
	static final int SEND_OBJECT = 35;

	// Lookup modes for findMember
	static final int FIND_ANY = 0;
	/**
	 * FIND_CONSTRUCTOR forces findMember into its constructor branch even when the member name
	 * differs from the class name.
	 */
	static final int FIND_CONSTRUCTOR = 1;

	// System class level 
	static int systemClassLevel = 0;

	/**
	 * Maps a live object to the public no-argument method registered for it by
	 * registerOnDestructCallback; created lazily, so it is null until the first registration, and
	 * its methods run when the client drops the object's oref or in cleanUp.
	 */
	HashMap<Object, Method> onDestructRegistry;

    
	// Redirect System.out/System.err
	private JGPrintStream outputRedirect;
	private JGPrintStream errorRedirect;
	private PrintStream originalOutputStream;
	private PrintStream originalErrorStream;
	/**
	 * Read from the CONNECT message; when true, System.out and System.err are left alone, the
	 * redirect streams stay null, and redirectOutput writes two undefined entries instead of
	 * captured text.
	 */
	private boolean disableOutputRedirect;

	// Other
	private boolean overloadHasReturnValue = false;	// If an overloaded method has a return value
	private ArrayList<String> exclusions;				// Packages to exclude during generation
	String cacheJobNumber = "-1";			// The Cache job number (set by connect)
	private String namespace;				// Name space (set by connect)
	CacheConnection connection;
	LogFileStream logFile = null;
	InStream inMessage = null;
	OutStream outMessage = null;
	// Shared by the sessions, which run each in a thread of its own
	static ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> calledCache = new ConcurrentHashMap();
	/**
	 * Maps Java type names to the client's type names; marshalReturnValue writes the mapped name
	 * before each data value and uses it as the class name when registering a new oref.
	 */
	static HashMap<String, String> cacheTypes = TypeMap.getCacheTypes();
	/**
	 * Cache Class.getMethods() and getConstructors() arrays by class name for findMember,
	 * findMethod and findConstructor; two sessions filling the same entry at once just store
	 * equivalent arrays.
	 */
	static ConcurrentHashMap<String, Method[]> allMethods = new ConcurrentHashMap();
	static ConcurrentHashMap<String, Constructor[]> allConstructors = new ConcurrentHashMap();
	Socket socket = null;
	int protocolVersion;
	int port;

	HashMap<String, String> alreadyGenerated;

	/**
	 * Session map from client oref strings to the Java objects they stand for; filled by
	 * constructors and by getOref, getOrefs and getOrefShort, emptied on CONNECT and in cleanUp,
	 * and trimmed by updateOrefRegistry.
	 */
	HashMap<String, Object> orefRegistry;
	/**
	 * Class name each oref was created or registered under; executeMethod and
	 * executeOverloadedMethod resolve members on it and fall back to the oref string itself, which
	 * lets a bare class name act as the target of a static call.
	 */
	HashMap<String, String> orefToClassMap;

	/**
	 * Created on the first JDBC gateway message and reused for the rest of the session; cleanUp
	 * calls closeAll on it.
	 */
	private JDBCGateway jdbcGateway = null;

	// Added class paths go into this loader: since JDK 9 the system class loader is no URLClassLoader
	public static GatewayClassLoader classLoader = new GatewayClassLoader();

	/**
	 * Its parent is the system class loader, so classes on the launch classpath are still found
	 * first by normal delegation; addURL is widened from protected to public so
	 * setAdditionalClassPath can append directories and jars at run time.
	 */
	static class GatewayClassLoader extends URLClassLoader {
		GatewayClassLoader() {
			super(new URL[0], ClassLoader.getSystemClassLoader());
		}

		public void addURL(URL url) {
			super.addURL(url);
		}
	}

    /**
     * Constructor - sets up the server
     */
	JavaGateway(Socket socketIn, int portIn, LogFileStream logFileIn) throws Exception {
		// The streams wrap the socket once here; the same InStream and OutStream pair carries
		// every message of the session, including the nested registration exchanges made while a
		// reply is being built.
		socket = socketIn;
		port = portIn;
		alreadyGenerated = new HashMap<String, String>();
		orefRegistry = new HashMap<String, Object>();
        orefToClassMap = new HashMap<String, String>();
		logFile = logFileIn;
		socket.setReuseAddress(true);
		outMessage = new OutStream(socket.getOutputStream(), logFile);
		inMessage = new InStream(socket.getInputStream(), logFile);
		disableOutputRedirect = false;
	}

	// Constructor without a socket, used by JMSGateway
	JavaGateway() throws Exception {
		// Only the registries are created; socket, streams and logFile stay null in this form.
		alreadyGenerated = new HashMap<String, String>();
		orefRegistry = new HashMap<String, Object>();
		orefToClassMap = new HashMap<String, String>();
	}

	// Clean up things
	private void cleanUp() throws Exception {

		// Called after the socket is closed, from disconnect or when run sees the peer close or
		// reset the connection; it releases JDBC resources, runs pending destruct callbacks and
		// drops all per-session maps.
		if ( jdbcGateway != null )
			jdbcGateway.closeAll();

		connection = null;
		inMessage = null;
		outMessage = null;
		if ((onDestructRegistry != null) && (onDestructRegistry.size() > 0))
			clearDestructRegistry();

		if (orefRegistry != null){
			orefRegistry.clear();
			orefRegistry = null;
		}
		if (orefToClassMap != null){
			orefToClassMap.clear();
			orefToClassMap = null;
		}
		if (alreadyGenerated != null) {
			alreadyGenerated.clear();
			alreadyGenerated = null;
		}
		if (exclusions != null) {
			exclusions.clear();
			exclusions = null;
		}
		if ( !disableOutputRedirect && originalOutputStream != null ) { // null before CONNECT
			System.setOut(originalOutputStream);
			System.setErr(originalErrorStream);
		}
		// The redirect streams are closed only after System.out and System.err have been put back
		// above.
		if (outputRedirect != null) {
			outputRedirect.close();
			outputRedirect = null;
		}
		if (errorRedirect != null) {
			errorRedirect.close();
			errorRedirect = null;
		}
	}

	/**
	 * The main method which starts up the Java server.  
	 * @param   args  arguments must be ordered: 
	 *                port_number [logfile_name [system_class_level]] 
	 *                The second arg (logfile_name) is optional. 
	 *                The third arg is optional and sets the system class level.
	 */
	public static void main(String[] args) throws Exception {

		// Every accepted socket gets its own JavaGateway thread, and all threads share the log
		// stream and the static caches; the loop only ends when creating the server socket, accept
		// or thread setup throws, which is printed and rethrown as a GatewayException.
		int port = getPortNumber(args);
		LogFileStream logFileIn = getLogFile(args);
		ServerSocket server;

		try {
			server = new ServerSocket(port);
			while (true) {
				Socket socket = server.accept();
				// Nagle's algorithm is turned off so each small request or reply goes out at once
				// instead of waiting to be batched.
				socket.setReuseAddress(true);
				socket.setTcpNoDelay(true);
				(new JavaGateway(socket, port, logFileIn)).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new GatewayException("[Java Gateway] Communication link failure: " + e.getMessage());
		}
	}

	/**
	 * args[0] must parse as an int; a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException out of main.
	 */
	static int getPortNumber(String[] args) throws GatewayException {
		if (args.length == 0)
			throw new GatewayException("Port number must be supplied as the first command line argument");
		return Integer.parseInt(args[0]);
	}

	/**
	 * Returns null, meaning no logging, for one argument or for more than three. Two arguments
	 * open args[1] as the log; three also set the shared systemClassLevel. Example: {"9000",
	 * "gw.log", "1"} opens gw.log and sets the level to 1.
	 */
	static LogFileStream getLogFile(String[] args) throws Exception {
		if (args.length > 1)
			if (args.length == 2)
				return new LogFileStream(args[1]);
			else if (args.length == 3) {
				systemClassLevel = Integer.parseInt(args[2]);
				return new LogFileStream(args[1]);
			}
		return null;
	}

	// Spawned processes start here
	public synchronized void run() {
		// Thread entry point: serves this socket until DISCONNECT, JAVA_BINDING_DETACH, a closed
		// connection or an escaping exception.
		run(false);
	}

	/**
	 * Loops reading one header code per message and dispatching it. A read failure whose message
	 * is the closed or reset text closes the socket and cleans up; any other read failure, and any
	 * exception escaping a handler, is printed and ends the loop. The method is synchronized on
	 * this gateway, so one instance never serves two loops at once.
	 */
	public synchronized void run(boolean singleMessage) { // param true = return on an unknown message instead of failing
		boolean endSession = false;
		try {
			while (! endSession) {
				int action = 0;
				try {
					action = inMessage.readHeader();
				} catch (Exception e) {
					String message = e.getMessage();
					if (message.equals("Server closed communication device") ||
							message.equals("Connection reset")) {
						socket.close();
						cleanUp();
					} else
						throw new GatewayException(e.getMessage());
					// Also reached after a successful cleanUp, whose null streams could not be
					// read again.
					break;
				}

				endSession = processMessage(action, singleMessage);
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the session should stop. With singleMessage set, an unknown code ends the
	 * loop quietly instead of throwing a GatewayException.
	 */
	boolean processMessage(int action, boolean singleMessage) throws Throwable {
		boolean endSession = false;
		switch(action) {
		case CONNECT:                   // First message from Cache
			connect();
			break;
		case EXECUTE_METHOD:            // Call Java method 
			executeMethod();
			break;
		case GENERATE_CLASSES:          // Generate Cache proxies for Java classes
			generateClasses();
			break;
		case GET_JAVA_PROXY:
			callConstructor();
			break;
		case DISCONNECT:
			disconnect();
			endSession = true;  // Ends this spawn
			break;
		case SHUTDOWN:                  // Ends Java server 
			shutdown();
			break;
		case ADD_TO_CURRENT_CLASSPATH: 
			addToCurrentClasspath();
			break;
		case LOAD_JAVA_CLASS: 
			loadJavaClass();
			break;
		case GET_AVAILABLE_CLASSES:
			getAvailableClasses();
			break;
		// Ends the loop without closing the socket or calling cleanUp, unlike DISCONNECT.
		case JAVA_BINDING_DETACH:
			endSession = true;
			break;
		// The cast throws ClassCastException unless this gateway is a JMSGateway.
		case JMS_GET_MESSAGE:
			((JMSGateway)this).getJMSMessage();
			break;
		case PING:
			ping();
			break;
		case FETCH_OBJECT:
			fetchObject();
			break;
		case SEND_OBJECT:
			sendObject();
			break;
		case REGISTER_ON_DESTRUCT_CALLBACK:
			registerOnDestructCallback();
			break;
		case JDBC_GATEWAY_MESSAGE : 
			getJDBCGatewayMessage() ;
			break; 
		default:
			if (singleMessage) {
				endSession = true;
				break;
			} else {
				throw new GatewayException("Unknown Message: " + action);
			}
		}
		return endSession;
	}

	/**
	 * System.exit stops the whole JVM, so every other session's thread ends too, and no reply is
	 * sent for this message.
	 */
	private void shutdown() throws Exception {
		if (logFile != null)
			logFile.logApi(" >> SHUTDOWN << ");
		socket.close();
		System.exit(0);
	}

	/**
	 * Replies with a bare header, then closes the socket and clears all session state; sending
	 * comes before close so the reply can still go out.
	 */
	private void disconnect() throws Exception {
		if (logFile != null)
			logFile.logApi(" >> DISCONNECT");

		// Output stays redirected here; cleanUp restores the original streams
		if (! disableOutputRedirect) {
			System.setOut(System.out);
			System.setErr(System.err);
		}

		// Send header
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_DISCONNECT);

		// Send message and finish up 
		outMessage.send(0);
		if (logFile != null)
			logFile.logApi(" << DISCONNECT");
		socket.close();
		cleanUp();
	}

	/**
	 * The CONNECT body is read in a fixed order: protocol version, escape flag, server encoding,
	 * job number, namespace, a classpath list, the redirect flag, then switches. Reading any field
	 * out of turn shifts every later one.
	 */
	private void connect() throws Exception {
		try {

			// Clear orefRegistry
			orefRegistry.clear();
			orefToClassMap.clear();

			// Unpack message
			protocolVersion = SysListProxy.getInteger(inMessage.wire);
			boolean fixEscapes = (SysListProxy.getInteger(inMessage.wire) == 1);
			String serverEncoding = SysListProxy.readServerEncoding(inMessage.wire);
			ConnectionInfo connInfo = new ConnectionInfo(protocolVersion, serverEncoding, fixEscapes);
			cacheJobNumber = SysListProxy.getString(inMessage.wire);
			namespace = SysListProxy.getString(inMessage.wire);
			// Consumes the count and path strings sent inside CONNECT, adding each path to the
			// class loader shared by all sessions.
			setAdditionalClassPath(null);
			disableOutputRedirect = SysListProxy.getBoolean(inMessage.wire);
			setRedirect();
			int switches = SysListProxy.getInteger(inMessage.wire);

			if (logFile != null) {
				logFile.logApi(" >> CONNECT");
			}
			// A negative version from the client is replaced by PROTOCOL_VERSION, 0, before it is
			// echoed back.
			if (protocolVersion < 0) {
				protocolVersion = PROTOCOL_VERSION;
			}

			connection = new CacheConnection(inMessage, outMessage, socket, namespace, port, switches, logFile);
			connection.setConnectionInfo(connInfo);
			inMessage.setConnection(connection);
			outMessage.setConnection(connection);
			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_CONNECT);

			// Build and send message body
			SysListProxy.setInteger(outMessage.wire, protocolVersion);
			// The reply carries the version above and the protocol version the new connection
			// object reports.
			SysListProxy.setInteger(outMessage.wire, connection.getProtocolVersion());

			// Finish up 
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << CONNECT");
		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * Looks the oref up in this session's registry and resolves a public no-argument method of the
	 * object's runtime class by name; registering the same object again replaces its earlier
	 * callback. An unknown oref or method name is answered with an exception message instead of
	 * the acknowledgement header.
	 */
	private void registerOnDestructCallback() throws Exception {
		try {

			// Unpack message: oref and name of the callback method
			String oref = SysListProxy.getString(inMessage.wire);
			String id = SysListProxy.getString(inMessage.wire);
			if (logFile != null) {
				logFile.logApi(" >> REGISTER_ON_DESTRUCT_CALLBACK");
			}
			Object obj = orefRegistry.get(oref);
			if (obj != null) {
				Method callback = obj.getClass().getMethod(id, (Class[]) null);
				if (onDestructRegistry == null)
					onDestructRegistry = new HashMap<Object, Method> ();
				onDestructRegistry.put(obj, callback);
			} else {
				throw new GatewayException("Unable to register destruct callback - no matching object was found");
			}
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK);
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << REGISTER_ON_DESTRUCT_CALLBACK");
		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * Invokes every registered callback but removes none; a callback that throws stops the loop,
	 * and the InvocationTargetException leaves cleanUp.
	 */
	private void clearDestructRegistry() throws Exception {
		Iterator<Object> objs = onDestructRegistry.keySet().iterator();
		while (objs.hasNext()) {
			Object obj = objs.next();
			Method method = onDestructRegistry.get(obj);
			method.invoke(obj, (Object[]) null);
		}

	}

	/**
	 * Always reads a count and then that many path strings, so each message carrying a classpath
	 * list must call it once at that list's position. Each path becomes a file URL on the shared
	 * classLoader, visible to all sessions; importJar, when given, is added after the list even if
	 * the count is 0.
	 */
	private void setAdditionalClassPath(String importJar) throws Exception {

		// Get additional classpath
		int len = SysListProxy.getInteger(inMessage.wire);
		if (len == 0 && importJar == null)
			return;
		for (int i = 0; i < len; i++ ) {
			String classPathStr = SysListProxy.getString(inMessage.wire);
			classLoader.addURL(new File(classPathStr).toURI().toURL());
		}

		// Add the import jar to classpath
		if (importJar != null)
			classLoader.addURL(new File(importJar).toURI().toURL());
	}

	/**
	 * A null or empty import file gives a reply with count 0; otherwise the reply holds the count
	 * followed by every class name ImportClassLoader reports.
	 */
	private synchronized void getAvailableClasses() throws Exception {

		try {

			// Unpack message
			String importFile = SysListProxy.getString(inMessage.wire);
			if (logFile != null)
				logFile.logApi(" >> GET_AVAILABLE_CLASSES: " + importFile);

			// Get available classes
			String[] allClazzes = new String[0];
			if (importFile != null && !importFile.equals("")){
				ImportClassLoader cl = ImportClassLoader.newInstance(importFile);
				allClazzes = cl.getAllClassNames();
			}

			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_AVAILABLE_CLASSES);

			// Build and send message body
			SysListProxy.setInteger(outMessage.wire, allClazzes.length); // Length
			for (int i = 0; i < allClazzes.length; i++) {
				SysListProxy.setString(outMessage.wire, allClazzes[i]);
			}

			// Finish up 
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << GET_AVAILABLE_CLASSES");
		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * The body is the import file, a classpath list, then the exclusion prefixes. A path ending in
	 * .jar is added to the classpath and every class in it is generated; anything else is treated
	 * as one class name. Exclusions are rebuilt from TypeMap's initial list plus the sent
	 * prefixes, replacing any earlier list.
	 */
	private synchronized void generateClasses() throws Exception {

		try {

			// Unpack message
			String importFile = SysListProxy.getString(inMessage.wire);

			if (importFile.endsWith(".jar")) {
				setAdditionalClassPath(importFile);
			} else
				setAdditionalClassPath(null);


			// Get exclusions
			exclusions = TypeMap.getInitialExclusions();
			int excSize = SysListProxy.getInteger(inMessage.wire);
			for (int i = 0; i < excSize; i++)
				exclusions.add(SysListProxy.getString(inMessage.wire));

			if (logFile != null)
				logFile.logApi(" >> GENERATE_CLASSES: " + importFile);

			// Generate
			if (importFile.endsWith(".jar"))
				generateJar(importFile);
			else
				(new Generator(this)).generate(importFile);

			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GENERATE_CLASSES);

			// Finish up 
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << GENERATE_CLASSES");
		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * One Generator instance handles every class of the jar; a failure on any class stops the rest
	 * and reaches generateClasses' exception reply.
	 */
	private void generateJar(String importFile) throws Throwable {
		ImportClassLoader cl = ImportClassLoader.newInstance(importFile);
		String[] allClazzes = cl.getAllClassNames();
		Generator instance = new Generator(this);

		for (int i = 0; i < allClazzes.length; i++) {
			instance.generate(allClazzes[i]);
		}

	}

	/**
	 * Reads len oref strings the client no longer holds. For each, a registered destruct callback
	 * is removed and invoked first, then the oref leaves orefRegistry; orefToClassMap keeps its
	 * entry. Example: len 2 with "5" and "7" drops both and calls a callback only for the one that
	 * registered one.
	 */
	void updateOrefRegistry(int len) throws Throwable {
		String outOfScopeOref = "";
		for (int i = 0; i < len; i++) {
			outOfScopeOref = SysListProxy.getString(inMessage.wire);
			if ((onDestructRegistry != null) && (onDestructRegistry.size() > 0)) {
				Object obj = orefRegistry.get(outOfScopeOref);
				Method m = onDestructRegistry.remove(obj);
				if (m != null)
					m.invoke(obj, (Object[]) null);
			}
			orefRegistry.remove(outOfScopeOref);
		}
	}


	/* Looks up a constructor, method or field of a class, caching the result in calledCache.
 	 * If found == FIND_CONSTRUCTOR, or className equals memberName, the constructors are returned.
 	 * Otherwise memberName is the java method name; if no method matches, a getter/setter name
 	 * ("get"/"set" + field name) resolves to the public field.
 	 * Several matches are returned as an ArrayList.
 	 */
	private Object findMember(String className, String memberName, int found) throws Throwable {

		// Cache entries are keyed by class name, then member name, so each later lookup of the
		// same pair returns the first result whatever the argument types; choosing among overloads
		// happens afterwards, in executeOverloadedMethod.
		Object member = null;

		// Return cached method if previously called
		ConcurrentHashMap<String, Object> calledClass = calledCache.get(className);
		if (calledClass != null) {
			member = calledClass.get(memberName);
			if (member != null) {
				return member;
			}
		} else {
			// The per-class map is published before the member is searched; if the search then
			// fails, the empty map stays and the next call searches again.
			calledClass = new ConcurrentHashMap<String, Object>();
			calledCache.put(className, calledClass);
		}

		// Find member
		Class theClass = loadClass(className); // if this fails, raise exception - no point in even looking at static members if the object isn't present
		if (theClass == null)
			throw new GatewayException("Class not found: " + className);

		// callConstructor passes the class name as both className and memberName, together with
		// FIND_CONSTRUCTOR.
		if (found == FIND_CONSTRUCTOR || className.equals(memberName)) {

			// get constructors
			Constructor[] cons = allConstructors.get(className);
			if (cons == null) {
				cons = theClass.getConstructors();
				allConstructors.put(className, cons);
			}

			if (cons == null || cons.length == 0)
				throw new GatewayException("Constructor not found: " + className);

			// A single public constructor is cached as itself; several are cached as an ArrayList,
			// which callers treat as an overload set.
			if (cons.length == 1) {
				member = cons[0];
				calledClass.put(memberName, cons[0]);
			} else {
				ArrayList<Constructor> allconstructors = new ArrayList<Constructor>(cons.length);
				for (int i = 0; i < cons.length; i++)	{
					allconstructors.add(cons[i]);
				}
				member = allconstructors;
				calledClass.put(memberName, allconstructors);
			}
		} else {
			// try getting method/field
			Method[] methods = allMethods.get(className);
			if (methods == null) {
				methods = theClass.getMethods();
				allMethods.put(className, methods);
			}

			// This local list shadows the static allMethods cache for the rest of the block.
			ArrayList<Method> allMethods = new ArrayList<Method>();
			for (int i = 0; i < methods.length; i++) {	                    	
				if (methods[i].getName().equals(memberName))
					allMethods.add(methods[i]);
			}
			if (allMethods.size() == 1) {
				member = allMethods.get(0);
				calledClass.put(memberName, allMethods.get(0));
			} else if (allMethods.size() > 1) {
				member = allMethods;
				calledClass.put(memberName, allMethods);
			} else {
				// Field fallback: "getCount" or "setCount" looks up the public field "Count", with
				// the case as sent; getField throws NoSuchFieldException when there is none.
				// executeMethod later picks read or write from the name's prefix.
				if (memberName.startsWith("get") || memberName.startsWith("set")) {
					member = theClass.getField(memberName.substring(3, memberName.length()));
					calledClass.put(memberName, member);
				} else
					throw new GatewayException("Member not found: " + memberName);
			}        		
		}

		return member;
	}   

	/**
	 * Body order: dropped-oref list, target oref, member name, then the member's arguments, which
	 * the chosen executor reads.
	 */
	private void executeMethod() throws Throwable {

		try {

			int len = SysListProxy.getInteger(inMessage.wire);
			if (len > 0)
				updateOrefRegistry(len);

			// Unpack message
			String oref = SysListProxy.getString(inMessage.wire);
			String memberName = SysListProxy.getString(inMessage.wire);
			if (logFile != null)
				logFile.logApi(" >> EXECUTE_METHOD: " + memberName);

			String className = orefToClassMap.get(oref);
            if ( className == null ) className = oref;

            Object obj = orefRegistry.get(oref);
            Class tempClass = loadClass(className);
            String actualClassName = null;
            Class actualClass = null;
            if (obj != null) {
            	actualClass = obj.getClass();
            	actualClassName = actualClass.getName();
            }

            Object member = null;
            // When the oref was recorded as java.lang.Object, or its runtime class is public, has
            // no "$" in its name and is unrelated by inheritance to the recorded class, members
            // are searched on the runtime class; otherwise on the recorded class. Example:
            // recorded java.lang.Object holding a StringBuilder resolves "append" on
            // StringBuilder.
            if (className.equals("java.lang.Object") && obj != null && !actualClassName.equals("java.lang.Object"))  {
            	member = findMember(actualClassName, memberName, FIND_ANY);
            } else if (obj != null && !className.equals(actualClassName) && actualClassName.indexOf("$") == -1 && Modifier.isPublic(actualClass.getModifiers()) && !actualClass.isAssignableFrom(tempClass) && !tempClass.isAssignableFrom(actualClass))
            	member = findMember(actualClassName, memberName, FIND_ANY);
            else
            	member = findMember(className, memberName, FIND_ANY);

            if (member instanceof Method) 
            	executeInstanceMethod((Method) member, memberName, oref);
            else if (member instanceof Constructor) 
            	executeConstructor((Constructor) member, oref);
            else if (member instanceof Field) {
            	// The argument count, sent as for a method; not autotyped, the value's type comes first
            	if (SysListProxy.getInteger(inMessage.wire) > 0)
            		SysListProxy.getString(inMessage.wire);
            	// A setter reply is the bare header; a getter reply adds the field's value,
            	// marshalled by the field's declared type. For a static field Field.get ignores
            	// the null object.
            	SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);        		
            	if (memberName.startsWith("get"))
            		marshalReturnValue(((Field) member).getType(), ((Field) member).get(obj));
            	else if (memberName.startsWith("set"))
            		executeSetter((Field) member, obj);
            } else if (member instanceof ArrayList)
            	executeOverloadedMethod((ArrayList)member, memberName, oref);

            // Finish up 
            outMessage.send(0);
            if (logFile != null)
            	logFile.logApi(" << EXECUTE_METHOD");

		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * A missing object is allowed only for static methods, where invoke ignores the null target.
	 * The reply holds the return value unless void, then one entry per argument so array arguments
	 * changed by the call flow back, then the captured stdout and stderr.
	 */
	void executeInstanceMethod(Method method, String memberName, String oref) throws Throwable { 
		Object obj = orefRegistry.get(oref);
		if (obj == null) {
			if ( !Modifier.isStatic(method.getModifiers()) )
			{
				throw new Exception("Corresponding Java object not found: make sure you called a constructor");
			}
		}


		// Unpack message - method call parameters
		int numberArgs = SysListProxy.getInteger(inMessage.wire);
		Class[] argTypes = null;

		// Autotype check
		if (numberArgs == - 1) {
			// Autotyped: the values come without type names and are read against the method's own
			// parameter types, e.g. a method (String, int) reads a string, then an int.
			argTypes = method.getParameterTypes();
			numberArgs = argTypes.length;
		}
		Object result = null;
		Object[] args = null;
		if (numberArgs == 0) {
			try {
				result = method.invoke(obj, (Object[]) null);
			} 
			catch ( InvocationTargetException ite ) {
				// Unwrapping makes the exception reply carry the called method's own exception
				// instead of the reflection wrapper.
				throw ite.getCause();
			}
		} else {
			// Not autotyped: each argument comes with its type, as for an overloaded method
			args = (argTypes == null) ? unmarshalOverloadParameters(numberArgs, new Class[numberArgs])
					: unmarshalParameters(numberArgs, argTypes);
			try {
				result = method.invoke(obj, args);
			} catch ( InvocationTargetException ite ) {
				throw ite.getCause();
			}
		}            

		// Write header
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);        		

		// Build and send message body
		Class returnTypeClass = method.getReturnType();
		if (result != null) {        					
			// A declared Object return is narrowed to the runtime class so a String or Integer
			// goes back as data, not as an oref; dynamic proxy results keep Object.
			if (returnTypeClass == Object.class && !Proxy.isProxyClass(result.getClass()))
				returnTypeClass = result.getClass();
		}        		
		// if return type is not void, marshal return value, then marshal parameters 
		if (!returnTypeClass.getName().equals("void")) {        			
			marshalReturnValue(returnTypeClass, result);
		}
		// if return type is void, marshal parameters only
		if (args != null) {
			marshalArguments(args);
		}

		// redirect the output
		redirectOutput();

	}

	/**
	 * Writes one entry per argument, in order: arrays whose component type TypeMap lists as a data
	 * type are re-sent with their current contents, everything else as an undefined placeholder,
	 * so positions line up with the argument list.
	 */
	private void marshalArguments(Object[] args) throws Throwable {	            	
		for (int arrIdx = 0; arrIdx < args.length; arrIdx++){
			if ((args[arrIdx] != null) && (args[arrIdx].getClass().isArray())) {
				if (TypeMap.isJavaDataType(args[arrIdx].getClass().getComponentType().getName()))
					marshalArray(outMessage.wire, args[arrIdx], args[arrIdx].getClass().getComponentType().getName());
				else SysListProxy.setUndefined(outMessage.wire);  // if the array containing non-Java type, just send %Undefined as placeholder
			}
			else SysListProxy.setUndefined(outMessage.wire); // if the argument is not an array, just send %Undefined as placeholder
		}
	}

	/**
	 * Handles overloaded constructors, when the member name equals the recorded class name, and
	 * overloaded methods. Arguments arrive with type names that fill argTypes, and findConstructor
	 * or findMethod pick the target, possibly rewriting args in place. A count of -1 is rejected,
	 * since argTypes are needed to choose.
	 */
	private void executeOverloadedMethod(ArrayList methods, String memberName, String oref) throws Throwable {

		Object obj = orefRegistry.get(oref);    		
		String className = orefToClassMap.get(oref);
		if ( className == null ) className = oref;
		Class theClass = loadClass(className);

		// Unpack message - method call parameters
		int numberArgs = SysListProxy.getInteger(inMessage.wire);
		Class[] argTypes = null;
		Object[] args = null;

		if (numberArgs == -1)
			throw new Exception("Method not found: " + memberName);

		if (numberArgs == 0) {
			argTypes = null;
		} else {
			argTypes = new Class[numberArgs];
			args = unmarshalOverloadParameters(numberArgs, argTypes);
		}			

		// If memberName equals className, it's a constructor call
		if (memberName.equals(className)) {
			Constructor newcons = findConstructor(theClass, argTypes, args);
			if (newcons == null) {
				if (argTypes != null)
					throw new Exception("No mathching constructor found; parameters: " + argTypes);
				else 
					try {
						obj = theClass.newInstance();
					} catch (InstantiationException ie) {
						throw ie.getCause();
					}
			} else {
				try {
					obj = newcons.newInstance(args);
				} catch ( InvocationTargetException ite ) {
					throw ite.getCause();
				}
			}
			// The new object is stored under the oref the client supplied, replacing any object
			// already there.
			orefRegistry.put(oref, obj);

			// remote object case
			// write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);
		} else { 
			// normal method execution case
			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);

			overloadHasReturnValue = false; // set by findMethod
			Method method = findMethod(theClass, memberName, argTypes, args);
			Object result;
			if (method == null)
				throw new Exception("Method not found: " + memberName + " parameters: " + argTypes);

			if (obj == null) {
				if (!Modifier.isStatic(method.getModifiers()))
					throw new Exception("Corresponding Java object not found: make sure you called a constructor");
			}
			try {
				result = method.invoke(obj, args);
			} catch ( InvocationTargetException ite ) {
				throw ite.getCause();
			}


			// Build and send message body
			Class returnTypeClass = method.getReturnType();
			if (!(result == null))
				if (returnTypeClass == Object.class && !Proxy.isProxyClass(result.getClass()))
					returnTypeClass = result.getClass();
			// if return type is not void, marshal return value, then marshal parameters 
			if (!returnTypeClass.getName().equals("void")) {
				marshalReturnValue(returnTypeClass, result);
			}
			// if return type is void, marshal parameters only
			else if (overloadHasReturnValue) {
				SysListProxy.setUndefined(outMessage.wire);
			}
			if (!(args == null)) {
				marshalArguments(args);
			}
		}
		// redirect the output
		redirectOutput();
	}

	/**
	 * Search order: the public no-arg constructor when there are no arguments, an exact parameter
	 * match, then every public constructor of the same arity whose parameters all pass
	 * compareTypes. One loose match is used after its arguments are recast in place; none gives
	 * null, several throw. Example: argTypes {int.class} with only C(long) picks C(long) and turns
	 * the Integer into a Long.
	 */
	private Constructor findConstructor(Class theClass, Class[] argTypes, Object[] args) throws Exception {
		// Try the no-arg constructor
		try {
			if (argTypes == null) {
				return theClass.getConstructor();
			}
		} catch (NoSuchMethodException nsme) {
			return null;
		}
		// Try to get it if all constructor things match
		try {
			return theClass.getConstructor(argTypes);
		} catch (NoSuchMethodException nsme) {

			// still not found - check versus all contructors
			Constructor[] conoptions = allConstructors.get(theClass.getName());
			if (conoptions == null) {
				conoptions = theClass.getConstructors();
				allConstructors.put(theClass.getName(), conoptions);
			}
			ArrayList<Constructor> matches = new ArrayList<Constructor>();
			for (int i = 0; i < conoptions.length; i++ ) {	
				int matchcount = 0;
				Class[] paramtypes = conoptions[i].getParameterTypes();

				if (paramtypes.length == argTypes.length) { // if this is not the case, it could never be a match, skip it
					for ( int ii = 0; ii < argTypes.length; ii++ ) {	
						if (compareTypes(argTypes[ii], paramtypes[ii])) {
							matchcount++;
						}
					}
					if (matchcount == argTypes.length) {
						matches.add(conoptions[i]);
					}
				}
			}
			if (matches.isEmpty()) {
				return null;		// nothing matches!
			} else // Match
				if (matches.size() == 1) {
					Constructor conmatch = matches.get(0);
					Class[] paramtypes = conmatch.getParameterTypes();

					// handle any widening conversions
					for ( int i = 0; i < paramtypes.length; i++ ) {	
						// Argument objects are always boxed, so for a primitive parameter the
						// classes always differ and recastArgument is called.
						if (args[i].getClass() != paramtypes[i]) {
							args[i] = recastArgument(args[i], paramtypes[i]);
						}
					}

					return conmatch; // if only one match return immediately
				} // Two matches - indeterminate
				else throw new Exception("Constructor not found: ambiguous parameter types");
		}
	}

	/**
	 * The scan over same-named methods runs before the exact match is returned, so
	 * overloadHasReturnValue is set even then. Loose matching keeps only methods with the same
	 * argument count; one match has its non-Object arguments recast, several throw. Example: types
	 * {int, int} against only max(long,long) and max(double,double) gives two matches and fails as
	 * ambiguous.
	 */
	private Method findMethod(Class theClass, String memberName, Class[] argTypes, Object[] args) throws Exception {
		Method method = null;

		// Try an exact match first
		try {

			method = theClass.getMethod(memberName, argTypes);
		} catch (NoSuchMethodException nsme) {
		}

		int noArgs = 0;
		if (argTypes != null) noArgs = argTypes.length;

		// check versus all methods
		Method[] methodoptions = allMethods.get(theClass.getName());
		if (methodoptions == null) {
			methodoptions = theClass.getMethods();
			allMethods.put(theClass.getName(), methodoptions);
		}
		ArrayList<Method> nominees = new ArrayList<Method>();
		for (int i = 0; i < methodoptions.length; i++ ) {
			if (methodoptions[i].getName().equals(memberName)) { 
				if (!methodoptions[i].getReturnType().getName().equals("void"))
					overloadHasReturnValue = true;
				if (methodoptions[i].getParameterTypes().length == noArgs) {
					nominees.add(methodoptions[i]);
				}
			}
		}
		if (method != null)
			return method;
		if (nominees.isEmpty())
			return null;

		ArrayList<Method> matches = new ArrayList<Method>(); 

		for (int i = 0; i < nominees.size(); i++) {
			int numargs = 0;
			Class[] param = nominees.get(i).getParameterTypes();
			for (int ii = 0; ii < noArgs; ii++) {
				// First check for basic comparability
				if (compareTypes(argTypes[ii], param[ii]))
					numargs++;
			}
			if (numargs == noArgs)
				matches.add(nominees.get(i));
		}

		// Now have a list of same length and comparable type args - cast args to correct type to match methods
		nominees.clear();
		nominees = null;
		Method aMethod = null;
		if (matches.isEmpty()) {
			return null;
		} else if (matches.size() == 1) {
			aMethod = matches.get(0);
			Class[] param = aMethod.getParameterTypes();

			// handle any widening conversions
			for ( int i = 0; i < param.length; i++ ) {	
				// Object parameters are skipped, so an Integer stays an Integer when passed as
				// Object.
				if (!(param[i] == Object.class)) {
					if (args[i].getClass() != param[i]) {
						args[i] = recastArgument(args[i], param[i]);
					}
				}
			}
		} else {
			throw new Exception("Multiple matches found for overloaded method: " +  memberName);
		}
		matches = null;
		return aMethod;
	}	    

	/**
	 * Converts an Integer to the short, long, float, double, their wrappers, String or boolean a
	 * matched parameter needs, with 0 as false and anything else true; a String meeting a Class
	 * parameter is loaded by name. Narrowing wraps: Integer 70000 for a short becomes 4464. Other
	 * pairs return the argument unchanged.
	 */
	private Object recastArgument(Object thisarg, Class param_class) throws Exception {
		if (param_class.isAssignableFrom(thisarg.getClass()))
			return thisarg; // just return the argument as is, unless a special case below
		if (thisarg.getClass() == Integer.class) {
			int intval = ((Integer)thisarg).intValue();
			if (param_class == Short.class || param_class == short.class)
				return new Short((short)intval);
			else if (param_class == Long.class || param_class == long.class)
				return new Long(intval);
			else if (param_class == Float.class || param_class == float.class)
				return new Float(intval);
			else if (param_class == Double.class || param_class == double.class)
				return new Double(intval);
			else if (param_class == String.class)
				return thisarg.toString();
			else if (param_class == Boolean.class || param_class == boolean.class)
				if (intval == 0) return false; else return true;
		} else if (param_class == Class.class) {
			return loadClass((String)thisarg);
		}
		return thisarg;   
	}

	/**
	 * Accepts a parameter when plain assignability holds, when an int argument meets a numeric,
	 * wrapper, String, boolean or Object parameter, or when a String meets a Class parameter.
	 * int.class is assignable only from itself, so without this list an int argument would match
	 * no Integer parameter.
	 */
	private boolean compareTypes(Class argType, Class paramType) {
		if (paramType.isAssignableFrom(argType))
			return true;

		// do any special atomic widening conversion check
		if (argType == int.class)
			if (paramType == long.class || paramType == float.class || paramType == double.class || 
					paramType == Integer.class || paramType == short.class || paramType == Short.class ||
					paramType == Long.class || paramType == Float.class || paramType == Double.class ||
					paramType == String.class || paramType == boolean.class || paramType == Boolean.class ||
					paramType == Object.class) return true;
		if (argType == String.class)
			if (paramType == Class.class)
				return true;
		return false;
	}	

	/**
	 * A count of -1 means autotyped: one value per constructor parameter, read against the
	 * declared types. Any other count means typed values, each preceded by its type name, which go
	 * straight to newInstance and make it throw IllegalArgumentException if they don't fit. The
	 * reply is the proxy header followed by captured output.
	 */
	private void executeConstructor(Constructor constructor, String oref) throws Throwable {
		Object obj;

		int argsLength = SysListProxy.getInteger(inMessage.wire);
		Object[] args = null;

		// Autotyped
		if (argsLength == -1) {
			Class[] argTypes = constructor.getParameterTypes();
			args = unmarshalParameters(argTypes.length, argTypes);
		}
		// Overloaded
		else {
			Class[] argTypes = new Class[argsLength];
			args = unmarshalOverloadParameters(argsLength, argTypes);
		}
		try {
			obj = constructor.newInstance(args);
		} catch ( InvocationTargetException ite ) {
			throw ite.getCause();
		}

		// remote object case
		// write header
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);
		orefRegistry.put(oref, obj);
		redirectOutput();
	}

	/**
	 * The new value is read against the field's declared type; for a static field obj may be null.
	 */
	private void executeSetter(Field field, Object obj) throws Exception {
		field.set(obj, unmarshalParameter(field.getType(), field.getType().getName()));
	}

	/**
	 * The oref's class is recorded before the constructor runs, so the entry remains even if
	 * construction then fails. A single public constructor goes to executeConstructor, several to
	 * executeOverloadedMethod, which sees the class name as the member name and takes its
	 * constructor path.
	 */
	private void callConstructor() throws Throwable {
		try {

			// Unpack callConstructor message
			int len = SysListProxy.getInteger(inMessage.wire);
			if (len > 0)
				updateOrefRegistry(len);            	
			String oref = SysListProxy.getString(inMessage.wire);
			String className = SysListProxy.getString(inMessage.wire);
			if (logFile != null)
				logFile.logApi(" >> CALL_JAVA_CONSTRUCTOR");

			Object construct = findMember(className, className, FIND_CONSTRUCTOR);
			orefToClassMap.put(oref,className);
			if (construct instanceof Constructor)
				executeConstructor((Constructor) construct, oref);
			else if (construct instanceof ArrayList)
				executeOverloadedMethod((ArrayList)construct, className, oref);
			else
				throw new GatewayException("Constructor not found");
			// Finish up 
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << CALL_JAVA_CONSTRUCTOR");
		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * The two stream pseudo names map to byte[] and char[]; other names load through the shared
	 * classLoader with static initialisation. On failure the last dot is retried as a nested-class
	 * separator, "a.b.Outer.Inner" as "a.b.Outer$Inner", and the first exception is rethrown if
	 * that also fails; only one level is retried.
	 */
	Class loadClass(String className) throws ClassNotFoundException {
		if (className.equals("%GlobalBinaryStream"))
			return Class.forName("[B");
		if (className.equals("%GlobalCharacterStream"))
			return Class.forName("[C");
		try {
			return Class.forName(className, true, classLoader);
		} catch ( ClassNotFoundException e ) {
			// retry as a nested class
			int x = className.lastIndexOf('.');
			if ( x == -1 ) throw e;
			String ic = className.substring( 0, x ) + "$" + className.substring( x+1, className.length() );
			try {
				return Class.forName( ic, true, classLoader );
			} catch ( ClassNotFoundException e2 ) {
				throw e;
			}
		}
	}

	// tests for life of server, and sends a trivial message to return
	private void ping() throws Throwable {
		// Replies with a bare header so the client can check that the session still answers.
		try {
			if (logFile != null)
				logFile.logApi(" >> PING");
			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_PING);                    
			// Finish up 
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << PING");
		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * Reads a count and that many paths, adds them to the class loader shared by every session,
	 * then acknowledges with a bare header.
	 */
	private void addToCurrentClasspath() throws Throwable {
		try {
			if (logFile != null)
				logFile.logApi(" >> ADD_TO_CURRENT_CLASSPATH");
			setAdditionalClassPath(null);
			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_ADD_TO_CURRENT_CLASSPATH);                    
			// Finish up 
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << ADD_TO_CURRENT_CLASSPATH");
		} catch (Throwable e){
			processException(e);
		}
	}

	/**
	 * Loads and initialises the named class, running its static initialisers; unlike loadClass
	 * there is no pseudo-name or nested-class retry, and a missing class comes back as an
	 * exception message.
	 */
	private void loadJavaClass() throws Throwable {
		try {

			// Unpack message
			String className = SysListProxy.getString(inMessage.wire);
			if (logFile != null)
				logFile.logApi(" >> LOAD_JAVA_CLASS: " + className);
			Class.forName(className, true, classLoader);
			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_JAVA_CLASS);                    
			// Finish up 
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << LOAD_JAVA_CLASS");
		} catch (Throwable e){
			processException(e);
		}
	}


	/*
	 * Writes an array to the wire. Arrays of data types are sent as %ListOfDataTypes
	 * (byte and char arrays as %GlobalBinaryStream / %GlobalCharacterStream) preceded by their length;
	 * arrays of other objects are registered and sent as a %ListOfObjects of orefs.
	 * A null array is sent as %ListOfDataTypes with length -1.
	 */  	
	private void marshalArray(Object wire, Object parameter, String baseType) throws Exception {
		if ( parameter == null) {
			SysListProxy.setString(wire, "%ListOfDataTypes");
			SysListProxy.setInteger(wire, -1);
			return;
		}
		int len =  Array.getLength(parameter);
		// if array of java.lang.Object, check elements for correct type
		String componentType = parameter.getClass().getComponentType().getName();
		// For an Object[] the caller's baseType is kept, so a declared type name can still choose
		// the element handling; any other array's component type overrides it.
		if (!componentType.equals("java.lang.Object")) {
			baseType = componentType;
		}
		// Data-type arrays get their kind and length written here, before the elements; object
		// arrays write theirs further down, after any registration exchange.
		if (TypeMap.isJavaDataType(baseType)) {
			if (baseType.equals("byte"))
				SysListProxy.setString(wire, "%GlobalBinaryStream");
			else if (baseType.equals("char"))
				SysListProxy.setString(wire, "%GlobalCharacterStream");
			else SysListProxy.setString(wire, "%ListOfDataTypes");
			SysListProxy.setInteger(wire, len);
		}
		if (baseType.equals("java.lang.String")){
			for ( int i = 0; i < len; i++ ) {
				SysListProxy.setString(wire, ((String[])parameter)[i]);
			}
		}
		else if(baseType.equals("int")) {
			for ( int i = 0; i < len; i++ ) {
				SysListProxy.setInteger(wire, ((int[])parameter)[i]);
			}
		}
		else if(baseType.equals("java.lang.Integer")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setIntegerWrapper(wire, ((Integer[])parameter)[i]);
			}
		}
		else if(baseType.equals("double")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setDouble(wire, ((double[])parameter)[i]);
			}
		}       	
		else if(baseType.equals("java.lang.Double")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setDoubleWrapper(wire, ((Double[])parameter)[i]);
			}
		}            	
		else if(baseType.equals("float")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setFloat(wire, ((float[])parameter)[i]);
			}
		} 
		else if(baseType.equals("java.lang.Float")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setFloatWrapper(wire, ((Float[])parameter)[i]);
			}
		}           
		else if(baseType.equals("boolean")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setBoolean(wire, ((boolean[])parameter)[i]);
			}
		}           
		else if(baseType.equals("java.lang.Boolean")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setBooleanWrapper(wire, ((Boolean[])parameter)[i]);
			}
		}           
		else if(baseType.equals("long")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setLong(wire, ((long[])parameter)[i]);
			}
		}           
		else if(baseType.equals("java.lang.Long")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setLongWrapper(wire, ((Long[])parameter)[i]);
			}
		}           
		else if(baseType.equals("short")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setShort(wire, ((short[])parameter)[i]);
			}
		}           
		else if(baseType.equals("java.lang.Short")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setShortWrapper(wire, ((Short[])parameter)[i]);
			}
		}
		else if(baseType.equals("java.sql.Date")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setSQLDate(wire, ((java.sql.Date[])parameter)[i]);
			}
		}  
		else if(baseType.equals("java.sql.Time")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setSQLTime(wire, ((java.sql.Time[])parameter)[i]);
			}
		}  
		else if(baseType.equals("java.sql.Timestamp")) {
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setSQLTimestamp(wire, ((java.sql.Timestamp[])parameter)[i]);
			}
		}  
		else if(baseType.equals("byte")) {
			// Byte and char arrays are appended as one raw block; chars are first encoded with
			// String.getBytes(), which uses the platform default charset.
			SysListProxy.concatenate(wire, (byte[])parameter);
		}
		else if(baseType.equals("char")) {
			SysListProxy.concatenate(wire, ((new String((char[])parameter)).getBytes()));
		}
		else {
			if (TypeMap.isJavaDataType(baseType)) {
				throw new GatewayException("Unsupported base array type: " + baseType);
			}
			// getOrefs may register unknown elements through a full request and reply exchange
			// before this array's list is written.
			String oref[] = getOrefs(baseType, parameter, len);
			if (wire == outMessage.wire) // getOrefs may have sent JAVA_OBJECT_CREATED through it
				SysListProxy.writeHeader(wire, MESSAGE_EXECUTE_METHOD);
			SysListProxy.setString(wire,"%ListOfObjects");        	
			SysListProxy.setInteger(wire, len);
			for ( int i = 0; i < len; i++ ) {            		
				SysListProxy.setString(wire, oref[i]);
			}
		}                
	}

    /**
     * Reads the element type name, where "other" means use arrayClass, then a length where -1
     * stands for null. Apart from byte and char, the name is treated as an array class name and
     * reduced to its component type: "[I" gives "int", read as len integers.
     */
    private Object unmarshalArray(Class arrayClass) throws Exception{
		String baseType = SysListProxy.getString(inMessage.wire);
		if (baseType.equals("other"))
			baseType = arrayClass.getName();
		int len = SysListProxy.getInteger(inMessage.wire);
		if (len == -1)
			return null;
		if (!(baseType.equals("byte") || baseType.equals("char")))
			baseType = loadClass(baseType).getComponentType().getName();		
		if (baseType.equals("java.lang.String")) {
			String[] obj = new String[len];
			for ( int i = 0; i < len; i++ ) {
				obj[i] = SysListProxy.getString(inMessage.wire);
			}
			return obj;
		}
		else if (baseType.equals("int")) {
			int[] obj = new int[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getInteger(inMessage.wire);
			}
			return obj;			
		}
		else if (baseType.equals("java.lang.Integer")) {
			Integer[] obj = new Integer[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getIntegerWrapper(inMessage.wire);
			}
			return obj;			
		}
		else if (baseType.equals("double")) {
			double[] obj = new double[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getDouble(inMessage.wire);
			}
			return obj;			
		}
		else if (baseType.equals("java.lang.Double")) {
			Double[] obj = new Double[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getDoubleWrapper(inMessage.wire);
			}
			return obj;			
		}
		else if (baseType.equals("float")) {
			float[] obj = new float[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getFloat(inMessage.wire);
			}
			return obj;			
		} 
		else if (baseType.equals("java.lang.Float")) {
			Float[] obj = new Float[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getFloatWrapper(inMessage.wire);
			}
			return obj;			
		} 
		else if (baseType.equals("boolean")) {
			boolean[] obj = new boolean[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getBoolean(inMessage.wire);
			}
			return obj;			
		} 
		else if (baseType.equals("java.lang.Boolean")) {
			Boolean[] obj = new Boolean[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getBooleanWrapper(inMessage.wire);
			}
			return obj;			
		} 
		else if (baseType.equals("long")) {
			long[] obj = new long[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getLong(inMessage.wire);
			}
			return obj;			
		} 
		else if (baseType.equals("java.lang.Long")) {
			Long[] obj = new Long[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getLongWrapper(inMessage.wire);
			}
			return obj;			
		} 
		else if (baseType.equals("short")) {
			short[] obj = new short[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getShort(inMessage.wire);
			}
			return obj;			
		} 
		else if (baseType.equals("java.lang.Short")) {
			Short[] obj = new Short[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getShortWrapper(inMessage.wire);
			}
			return obj;			
		}     		
		else if (baseType.equals("java.sql.Date")) {
			Date[] obj = new Date[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getSQLDate(inMessage.wire);
			}
			return obj;	
		} 	
		else if (baseType.equals("java.sql.Time")) {
			Time[] obj = new Time[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getSQLTime(inMessage.wire);
			}
			return obj;	
		}     			
		else if (baseType.equals("java.sql.Timestamp")) {
			Timestamp[] obj = new Timestamp[len];
			for ( int i = 0; i < len; i++ ){
				obj[i] = SysListProxy.getSQLTimestamp(inMessage.wire);
			}
			return obj;	
		}     			
		else if (baseType.equals("byte")) {
			// Empty byte and char arrays come back as null, not as zero-length arrays.
			if (len == 0)
				return null;
			return SysListProxy.getByteArray(inMessage.wire, len);
		}
		else if (baseType.equals("char")) {
			if (len == 0)
				return null;
			return new String(SysListProxy.getByteArray(inMessage.wire, len)).toCharArray();					
		}
		else {
			if (TypeMap.isJavaDataType(baseType)) {
				throw new GatewayException("Unsupported base array type: " + baseType);
			}
			// Elements arrive as orefs resolved in this session's registry; an unknown oref leaves
			// null in that slot, and Array.set throws if a registered object is not of the element
			// type.
			Object objlist = Array.newInstance(loadClass(baseType), len);
			for ( int i = 0; i < len; i++ ) {
				Array.set(objlist, i, orefRegistry.get(SysListProxy.getString(inMessage.wire)));
			}
			return objlist;
		}    		 
	}

	/**
	 * Reverse lookup by identity (==), not equals, scanning every entry, so its cost grows with
	 * the registry and two equal but distinct objects get separate orefs.
	 */
	private String orefRegistryLookup(Object value) {
		Object object, key;
		Iterator iter = orefRegistry.keySet().iterator();
			while ( iter.hasNext() ) {
				key = iter.next();
				object = orefRegistry.get(key);
				if (object == value){
					return (String)key;
			    	}
			}
		return null;
	}

	/*
	 * Used for array return values: returns the orefs of the array elements,
	 * registering all not yet known objects with Cache in a single message.
	 */
	private String[] getOrefs(String className, Object object, int len) throws Exception {
		int ii = 0;
		String[] oref = new String[len];
		ArrayList<Object> newObjects = new ArrayList<Object>();

		// check that all the elements of the array are in the registry.
		if (len > 0) {
			// loop through the array checking against the registry for ones that exist
			for ( int i = 0; i < len; i++ ) {

				Object anObject = Array.get(object, i);
				String anOref = orefRegistryLookup(anObject);
				if (anOref != null){
					oref[i] = anOref;
				}
				else
					newObjects.add(anObject); // otherwise put the new ones in a list to register					
			}
		}

		// if all the objects are already registered, return the orefs and bypass the registry step
		if ((newObjects.isEmpty())) {
			return oref;
		} // so the object array had some which weren't in the orefRegistry

		// register all the new objects
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
		// Unknown elements are registered in one nested exchange: the request carries their count
		// and the client class name, and the reply header is read but not checked before that many
		// new orefs are read.
		SysListProxy.setInteger(outMessage.wire, newObjects.size());
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(className));
		
		// DATA EXCHANGE WITH CACHE
		outMessage.send(0);      	

		inMessage.readHeader();

		// add each new oref to the oref registry and put it in the next free place of the oref array
		String anOref;
		for ( int i = 0; i < newObjects.size(); i++ ) {
			anOref = SysListProxy.getString(inMessage.wire);
			orefRegistry.put(anOref, newObjects.get(i));
			orefToClassMap.put(anOref,className);
			// Each new oref fills the next empty slot, so newObjects' order matches the array's
			// unknown positions: elements [known, new, known, new] get new orefs at slots 1 and 3.
			// An unregistered object appearing twice is registered twice, under two orefs.
			while (oref[ii] != null)
				ii++;
			oref[ii] = anOref;
			ii++;
		}
		return oref;
	}

	/*
	 * Used for single return values: returns the oref of the object,
	 * registering it with Cache first if it is not yet known.
	 */
	private String getOref(String className, Object object) throws Exception {
		// A known object returns its oref without any exchange.
		String oref = orefRegistryLookup(object);
		if (oref != null)
			return oref;
		// so the object isn't in the registry - register it
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);  // header for new object registry
		// Registration is a nested request and reply on the same streams while the call reply is
		// being built; afterwards the reply header is written again, followed by the class name,
		// before the caller appends the oref.
		SysListProxy.setInteger(outMessage.wire, 1);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(className));

		// DATA EXCHANGE WITH CACHE
		outMessage.send(0);        

		inMessage.readHeader();

		oref = SysListProxy.getString(inMessage.wire);

		// store the new object in the registry
		orefRegistry.put(oref, object);
		orefToClassMap.put(oref,className);

		SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);  // header for current exec - oref below is return value
		SysListProxy.setString(outMessage.wire, className);        			
		return oref;
	}


	// Takes an Exception and writes it to the output stream
	void processException(Throwable e) throws Exception {
		// The reply is the full stack trace text, not just the message. If even that cannot be
		// sent, the failure is printed and rethrown as a GatewayException with the original
		// message, which ends run's loop.
		try {
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(aos));
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXCEPTION_RAISED);
			SysListProxy.setString(outMessage.wire, aos.toString());
			outMessage.send(0);
		} catch (Exception e2) {
			e2.printStackTrace();
			throw new GatewayException(e.getMessage());
		}
	}

	/**
	 * Collects the distinct non-primitive, non-excluded class names used by public method return
	 * and parameter types, arrays reduced to their element class; getMethods includes inherited
	 * methods. exclusions must already be set by generateClasses.
	 */
	ArrayList<String> getDependencies(Class theclass) {
		ArrayList<String> classes = new ArrayList<String>();
		Method[] methods = theclass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (Modifier.isPublic(method.getModifiers())) {
				Class rtn_class = method.getReturnType();        			
				addType(rtn_class, classes);
				Class[] args = method.getParameterTypes();
				for ( int ii = 0; ii < args.length; ii++ ) {
					addType(args[ii], classes);
				}        		
			}
		}
		return classes;
	}

	/**
	 * Example: String[][] reduces to String, which isPrimitiveOrWrapper skips; a java.util.List
	 * parameter is added unless its name starts with one of the exclusion prefixes.
	 */
	private void addType(Class addclass, ArrayList<String> classes) {
		while (addclass.isArray())
			addclass = addclass.getComponentType(); 	
		if (!isPrimitiveOrWrapper(addclass) && addclass != void.class) {
			String addclass_name = addclass.getName();
			if (isExcluded(addclass_name))
				return;
			if (!classes.contains(addclass_name)) {
				classes.add(addclass_name);
			}
			return;
		}
	}

	/**
	 * Prefix match, so an exclusion "java.util" also excludes "java.utilities.X".
	 */
	private boolean isExcluded(String theclass) {
		for ( int i = 0; i < exclusions.size(); i++ ) {
			if (theclass.startsWith(exclusions.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Locates the .class resource of the loaded class. For a jar the path looks like
	 * "file:/x/lib.jar!/a/B.class": the part before "!" minus its five-character "file:" prefix
	 * gives "/x/lib.jar", whose modification time is used; otherwise the class file's own. Any
	 * failure yields the Timestamp of 0 ms.
	 */
	private String getClassLastCompiled(String className, String dotClass) {
		try {
			String filename = loadClass(className).getResource(dotClass + ".class").getPath();
			String[] parts = filename.split("!");
			if (parts.length > 1) {
				int finish = parts[0].length();
				filename = parts[0].substring(5,finish);
			}
			
			return new Timestamp(new File(filename).lastModified()).toString();
		} catch (Exception e) {
			return new Timestamp(0).toString();
		}
	}

	/**
	 * Sends the client class name, expects a GET_TIMESTAMP reply and returns null when both
	 * timestamp strings are equal, else the local one; any other reply header throws.
	 */
	String upToDate(String className, String dotClass) throws Exception {
		String cos_timestamp = getClassLastCompiled(className, dotClass);
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_TIMESTAMP);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(className));
		
		// DATA EXCHANGE WITH CACHE
		outMessage.send(0);     
		
		if (inMessage.readHeader() != GET_TIMESTAMP)
			throw new GatewayException("Invalid timestamp for class: " + className);
		
		String cache_timestamp = SysListProxy.getString(inMessage.wire);
		if (cos_timestamp.equals(cache_timestamp))
			return null;
		else
			return cos_timestamp;
	}

	/**
	 * Each value is preceded by its type name; TypeMap resolves known names, possibly to primitive
	 * classes, others are loaded, and the class is stored in targetTypes so overload matching sees
	 * the sent types.
	 */
	private Object[] unmarshalOverloadParameters(int num, Class[] targetTypes) throws Exception {
		Object[] methArgs = new Object[num];
		for (int i = 0; i < num; i++) {
			String fullClassName = SysListProxy.getString(inMessage.wire);
			Class c = TypeMap.getJavaClass(fullClassName);
			if (c == null)
				c = loadClass(fullClassName);
			targetTypes[i] = c;
			methArgs[i] = unmarshalParameter(c, c.getName());
		}
		return methArgs;
	}

	/**
	 * Autotyped: there are no type names on the wire, and each value is read against
	 * targetTypes[i], so num must not exceed targetTypes.length.
	 */
	private Object[] unmarshalParameters(int num, Class[] targetTypes) throws Exception {

		Object[] methArgs = new Object[num];

		// get parameters
		for (int i = 0;i < num;i++) {
			methArgs[i] = unmarshalParameter(targetTypes[i], targetTypes[i].getName());
		}
		return methArgs;
	}

    /**
     * Primitives are read as their wrappers and reflection unboxes them; a null boxed value passed
     * to a primitive parameter makes invoke throw IllegalArgumentException. A char takes the first
     * character of a string, so an empty string throws.
     */
    private Object unmarshalParameter(Class c, String baseType) throws Exception{
		Object o = null;

		// Check if argument is an array type
		if (c.isArray()) return unmarshalArray(c);
		else {
			// Process non-array type using target type
			if (baseType.equals("boolean")) {
				o = SysListProxy.getBooleanWrapper(inMessage.wire);
			} else if(baseType.equals("java.lang.Boolean")) {
				o = SysListProxy.getBooleanWrapper(inMessage.wire);
			} else if(baseType.equals("byte")) {
				// A byte arrives as a byte array; only index 0 is used.
				byte[] b = SysListProxy.getByte(inMessage.wire);
				o = new Byte(b[0]);
			} else if(baseType.equals("double")) {
				o = SysListProxy.getDoubleWrapper(inMessage.wire);
			} else if(baseType.equals("java.lang.Double")) {
				o = SysListProxy.getDoubleWrapper(inMessage.wire);
			} else if(baseType.equals("float")) {
				o = SysListProxy.getFloatWrapper(inMessage.wire);
			} else if(baseType.equals("java.lang.Float")) {
				o = SysListProxy.getFloatWrapper(inMessage.wire);
			} else if(baseType.equals("int")) {
				o = SysListProxy.getIntegerWrapper(inMessage.wire);
			} else if(baseType.equals("java.lang.Integer")) {
				o = SysListProxy.getIntegerWrapper(inMessage.wire);
			} else if(baseType.equals("long")) {
				o = SysListProxy.getLongWrapper(inMessage.wire);
			} else if(baseType.equals("java.lang.Long")) {
				o = SysListProxy.getLongWrapper(inMessage.wire);
			} else if(baseType.equals("char")) {
				String chars = SysListProxy.getString(inMessage.wire);
				o = new Character(chars.toCharArray()[0]);
			} else if(baseType.equals("short")) {
				o = SysListProxy.getShortWrapper(inMessage.wire);
			} else if(baseType.equals("java.lang.Short")) {
				o = SysListProxy.getShortWrapper(inMessage.wire);

			} else if(baseType.equals("java.lang.String")) {
				o = SysListProxy.getString(inMessage.wire);
			} else if (baseType.equals("java.lang.StringBuffer")){
				o = new StringBuffer(SysListProxy.getString(inMessage.wire));
			} else if(baseType.equals("java.sql.Date")) {
				o = SysListProxy.getSQLDate(inMessage.wire);
			} else if(baseType.equals("java.sql.Time")) {
				o =  SysListProxy.getSQLTime(inMessage.wire);
			} else if(baseType.equals("java.sql.Timestamp")) {
				o =  SysListProxy.getSQLTimestamp(inMessage.wire);
			} else { 
				// unpack (complex type) object oref
				String oref = SysListProxy.getString(inMessage.wire);
				o = orefRegistry.get(oref);
				if (o == null) o = oref; // not a known oref: pass the string itself
			}
		}
		return o;
	}

	/**
	 * Data types are written as the client type name from cacheTypes followed by the value; arrays
	 * go to marshalArray. Anything else writes its mapped type name, possibly null, then an oref,
	 * registering the object if needed, or a null string for a null result. Example: an int 5
	 * writes the name mapped for "int", then 5.
	 */
	private void marshalReturnValue(Class returnTypeClass, Object result) throws Exception {
		String baseType = returnTypeClass.getName();

		if (result != null)
			if (baseType.equals("java.lang.Object") && !(Proxy.isProxyClass(result.getClass())))
				baseType = result.getClass().getName();
		if (TypeMap.isJavaDataType(baseType))
			SysListProxy.setString(outMessage.wire, cacheTypes.get(baseType));
		// Method.invoke and Field.get box primitive results, which is why an "int" return is cast
		// to Integer.
		if (baseType.equals("int"))
			SysListProxy.setIntegerWrapper(outMessage.wire, (Integer)(result));
		else if (baseType.equals("double"))
			SysListProxy.setDoubleWrapper(outMessage.wire, (Double)(result));
		else if (baseType.equals("float"))
			SysListProxy.setFloatWrapper(outMessage.wire, (Float)(result));
		else if (baseType.equals("boolean"))
			SysListProxy.setBooleanWrapper(outMessage.wire, (Boolean)(result));
		else if (baseType.equals("short"))
			SysListProxy.setShortWrapper(outMessage.wire, (Short)(result));
		else if (baseType.equals("long"))
			SysListProxy.setLongWrapper(outMessage.wire, (Long)(result));
		else if (baseType.equals("java.lang.String"))
			SysListProxy.setString(outMessage.wire, (String)(result));
		else if (baseType.equals("java.lang.Integer"))
			SysListProxy.setIntegerWrapper(outMessage.wire, (Integer)(result));
		else if (baseType.equals("java.lang.Boolean"))
			SysListProxy.setBooleanWrapper(outMessage.wire, (Boolean)(result));
		else if (baseType.equals("java.lang.Double"))
			SysListProxy.setDoubleWrapper(outMessage.wire, (Double)(result));
		else if (baseType.equals("java.lang.Float"))
			SysListProxy.setFloatWrapper(outMessage.wire, (Float)(result));
		else if (baseType.equals("java.lang.Long"))
			SysListProxy.setLongWrapper(outMessage.wire, (Long)(result));
		else if (baseType.equals("java.lang.Short"))
			SysListProxy.setShortWrapper(outMessage.wire, (Short)(result));
		else if (baseType.equals("java.sql.Date"))
			SysListProxy.setSQLDate(outMessage.wire, (java.sql.Date)(result));
		else if (baseType.equals("java.sql.Time"))
			SysListProxy.setSQLTime(outMessage.wire, (java.sql.Time)(result));
		else if (baseType.equals("java.sql.Timestamp"))
			SysListProxy.setSQLTimestamp(outMessage.wire, (java.sql.Timestamp)(result));
		else if (baseType.equals("byte")) {
			byte[] b = new byte[1];
			b[0] = ((Byte)result).byteValue();
			SysListProxy.setByte(outMessage.wire, b);
		} else if (baseType.equals("char")) {
			SysListProxy.setString(outMessage.wire, ((Character)(result)).toString());
		} else if (returnTypeClass.isArray()) {
			marshalArray(outMessage.wire, result, baseType);
		} else {
			// A javax.jms.Message result is renamed by JMSGateway.getSpecificMessageType before
			// the type-name lookup.
			if (result != null)
				if (baseType.equals("javax.jms.Message"))
					baseType = JMSGateway.getSpecificMessageType(result.getClass());
			String cacheType = cacheTypes.get(baseType);    
			SysListProxy.setString(outMessage.wire, cacheType);
			if (result == null)
				SysListProxy.setString(outMessage.wire, null);
			else {
				// Without a mapping the Java class name itself is used to register the new oref.
				if (cacheType == null || cacheType.equals(""))
					cacheType = baseType;
				SysListProxy.setString(outMessage.wire, getOref(cacheType, result));
			}
		}
	}

	/**
	 * Package-visible counterpart of isExcluded with the same prefix test; it also needs
	 * exclusions set by generateClasses.
	 */
	boolean exclude(String theclass) {
		for ( int i = 0; i < exclusions.size(); i++ ) {
			if (theclass.startsWith(exclusions.get(i)))
				return true;
		}
		return false;
	}

    /**
     * @throws java.lang.Exception
     */
    private void getJDBCGatewayMessage( ) throws Exception {
      // One JDBCGateway per session, created on first use; JDBCGatewayHelper reads the request
      // from inMessage.wire and writes its own reply through outMessage. Only Exceptions become an
      // exception reply; an Error propagates to run.
      if ( jdbcGateway == null ) 
          jdbcGateway = new JDBCGateway();
      try { 
          JDBCGatewayHelper.processMessage( jdbcGateway, inMessage.wire, outMessage, logFile );
      } catch ( Exception e ) { 
          processException(e);
      } 
    }
    
	/**
	 * Appends two trailing entries to each call reply: captured stdout, then stderr, each a string
	 * if anything was written and undefined otherwise. With redirection enabled it needs
	 * setRedirect from CONNECT to have run, or the streams are null.
	 */
	void redirectOutput() throws Exception {
		if (!disableOutputRedirect && outputRedirect.wasWrittenTo())
			SysListProxy.setString(outMessage.wire, outputRedirect.getWire());
		else
			SysListProxy.setUndefined(outMessage.wire);

		if (!disableOutputRedirect && errorRedirect.wasWrittenTo())
			SysListProxy.setString(outMessage.wire, errorRedirect.getWire());
		else
			SysListProxy.setUndefined(outMessage.wire);

	}
	
	/**
	 * System.setOut and setErr are JVM-wide, so the most recent session to connect captures output
	 * written by every thread; the previous streams are saved for cleanUp to put back.
	 */
	void setRedirect() throws Exception {
		if (! disableOutputRedirect) {
			outputRedirect = new JGPrintStream();
			originalOutputStream = System.out;
			System.setOut(outputRedirect);
			errorRedirect = new JGPrintStream();
			originalErrorStream = System.err;
			System.setErr(errorRedirect);
		}
	}
	/**
	 * Counts String and the three java.sql date and time classes as simple values alongside
	 * primitives and wrappers; addType uses it to keep them out of dependency lists.
	 */
	public static boolean isPrimitiveOrWrapper(Class param) {
		if (param.equals(Integer.class) || param.equals(int.class))
			return true;
		if (param.equals(Long.class) || param.equals(long.class))
			return true;
		if (param.equals(Short.class) || param.equals(short.class))
			return true;
		if (param.equals(Float.class) || param.equals(float.class))
			return true;
		if (param.equals(Double.class) || param.equals(double.class))
			return true;
		if (param.equals(Character.class) || param.equals(char.class))
			return true;
		if (param.equals(Byte.class) || param.equals(byte.class))
			return true;
		if (param.equals(Boolean.class) || param.equals(boolean.class))
			return true;
		if (param.equals(String.class))
			return true;
		if (param.equals(Date.class) || param.equals(Time.class) || param.equals(Timestamp.class))
			return true;
		return false;
	}

	/**
	 * Takes the public fields, inherited ones included, and drops static final fields that are not
	 * synthetic, i.e. constants.
	 */
	private static ArrayList<Field> getAllFields(Class theclass) {
		ArrayList<Field> fields = new ArrayList<Field>();
		Field[] publicFields = theclass.getFields();
		for ( int i = 0; i < publicFields.length; i++ ) { 
			Field field = publicFields[i];
			int modifiers = field.getModifiers();
			if (!Modifier.isPublic(modifiers))
				continue;
			if ((Modifier.isFinal(modifiers)) && (Modifier.isStatic(modifiers)) && 
					field.isSynthetic() == false ) continue;
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Builds the reply in a fresh list: header, field count, then per field its name, a kind flag
	 * and the value; the finished list replaces outMessage.wire before sending. Registrations made
	 * by getOrefShort use outMessage.wire while this list is still being built. An unknown oref
	 * ends in a NullPointerException reply.
	 */
	private void fetchObject() throws Exception {
		try {
			int len = SysListProxy.getInteger(inMessage.wire);
			if (len > 0)
				updateOrefRegistry(len);
			String oref = SysListProxy.getString(inMessage.wire);
			if (logFile != null)
				logFile.logApi(" >> FETCH_OBJECT: " + oref);
			Object instance = orefRegistry.get(oref);
			ArrayList<Field> fields = getAllFields(instance.getClass());
			Object data = SysListProxy.createSysList();
			SysListProxy.writeHeader(data, MESSAGE_FETCH_OBJECT);
			SysListProxy.setInteger(data, fields.size());
			for ( int i = 0; i < fields.size(); i++ ) {
				Field field = fields.get(i);
				SysListProxy.setString(data, field.getName());
				marshalField(data, field.get(instance));
			}
			outMessage.wire = (SysList) data;
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << FETCH_OBJECT");
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Reads a field count, then name and value pairs; each name must be a public field of the
	 * object's runtime class, and each value is read against that field's type. A failure partway
	 * leaves the earlier fields already set.
	 */
	private void sendObject() throws Exception {
		try {
			// get header
			int len = SysListProxy.getInteger(inMessage.wire);
			if (len > 0)
				updateOrefRegistry(len);
			String oref = SysListProxy.getString(inMessage.wire);
			if (logFile != null)
				logFile.logApi(" >> SEND_OBJECT: " + oref);
			Object instance = orefRegistry.get(oref);
			int size = SysListProxy.getInteger(inMessage.wire);
			for ( int i = 0; i < size; i++ ) {
				String field_name = SysListProxy.getString(inMessage.wire);
				Field field = instance.getClass().getField(field_name);
				field.set(instance,unmarshalParameter(field.getType(), field.getType().getName()));
			}
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_SEND_OBJECT);
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << SEND_OBJECT");
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Writes a kind flag before each value: 0 for a data value or null, 1 for an oref, 2 for an
	 * array. Example: a Long holding 42 writes 0, then 42; a List value writes 1, then its oref.
	 */
	private void marshalField(Object data, Object obj) throws Exception {

		if (obj == null){
			SysListProxy.setInteger(data, 0);  // not sending an oref since type will not be a proxy
			SysListProxy.setNull(data);
			return;
		}
		else {

			Class objClass = obj.getClass();
			if (objClass.isArray()) {
				SysListProxy.setInteger(data,2);
				// Passes the JVM array class name, e.g. "[I", as baseType; marshalArray replaces
				// it with the component type unless the array is an Object[].
				marshalArray(data, obj, objClass.getName());
				return;
			}
			if (objClass == int.class) {SysListProxy.setInteger(data, 0); SysListProxy.setIntegerWrapper(data, (Integer)(obj));}
			else if (objClass == double.class) {SysListProxy.setInteger(data, 0); SysListProxy.setDoubleWrapper(data, (Double)(obj));}
			else if (objClass == float.class) {SysListProxy.setInteger(data, 0); SysListProxy.setFloatWrapper(data, (Float)(obj));}
			else if (objClass == boolean.class) {SysListProxy.setInteger(data, 0); SysListProxy.setBooleanWrapper(data, (Boolean)(obj));}
			else if (objClass == short.class) {SysListProxy.setInteger(data, 0); SysListProxy.setShortWrapper(data, (Short)(obj));}
			else if (objClass == long.class) {SysListProxy.setInteger(data, 0); SysListProxy.setLongWrapper(data, (Long)(obj));}
			else if (objClass == String.class) {SysListProxy.setInteger(data, 0); SysListProxy.setString(data, (String)(obj));}
			else if (objClass == Integer.class) {SysListProxy.setInteger(data, 0); SysListProxy.setIntegerWrapper(data, (Integer)(obj));}
			else if (objClass == Boolean.class) {SysListProxy.setInteger(data, 0); SysListProxy.setBooleanWrapper(data, (Boolean)(obj));}
			else if (objClass == Double.class) {SysListProxy.setInteger(data, 0); SysListProxy.setDoubleWrapper(data, (Double)(obj));}
			else if (objClass == Float.class) {SysListProxy.setInteger(data, 0); SysListProxy.setFloatWrapper(data, (Float)(obj));}
			else if (objClass == Long.class) {SysListProxy.setInteger(data, 0); SysListProxy.setLongWrapper(data, (Long)(obj));}
			else if (objClass == Short.class) {SysListProxy.setInteger(data, 0); SysListProxy.setShortWrapper(data, (Short)(obj));}
			else if (objClass == java.sql.Date.class) {SysListProxy.setInteger(data, 0); SysListProxy.setSQLDate(data, (java.sql.Date)(obj));}
			else if (objClass == java.sql.Time.class) {SysListProxy.setInteger(data, 0); SysListProxy.setSQLTime(data, (java.sql.Time)(obj));}
			else if (objClass == java.sql.Timestamp.class) {SysListProxy.setInteger(data, 0); SysListProxy.setSQLTimestamp(data, (java.sql.Timestamp)(obj));}
			else if (objClass == byte.class) {SysListProxy.setInteger(data, 0); byte[] b = new byte[1]; b[0] = ((Byte)obj).byteValue(); SysListProxy.setByte(data, b);}
			else if (objClass == char.class) {SysListProxy.setInteger(data, 0); SysListProxy.setString(data, ((Character)(obj)).toString());}

			else { 
				String value = getOrefShort(obj.getClass().getName(), obj); 
				SysListProxy.setInteger(data,1);
				SysListProxy.setString(data, value);
			}
		}            
	}   


	/**
	 * Same registration exchange as getOref, but it writes no reply header afterwards, since
	 * fetchObject builds its reply in a separate list.
	 */
	private String getOrefShort(String className, Object object) throws Exception {
		String oref = orefRegistryLookup(object);
		if (oref != null) return oref;
		// so the object isn't in the registry - register it
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);  // header for new object registry
		SysListProxy.setInteger(outMessage.wire, 1);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(className));

		 // DATA EXCHANGE WITH CACHE
		outMessage.send(0);        
		
		inMessage.readHeader();

		oref = SysListProxy.getString(inMessage.wire);

		// store the new object in the registry
		orefRegistry.put(oref, object);
		orefToClassMap.put(oref, className);

		return oref;
	}


	/**
	 * Sends a definition text in pieces of at most 16000 characters, preceded by their count.
	 * Example: 35000 characters give (35000 - 1) / 16000 = 2, so count 3, sent as 16000, 16000 and
	 * 3000. Exactly 16000 characters give count 1; the loop doesn't run and the whole text goes as
	 * one piece.
	 */
	void loadCOSClass(String fileName, String cacheClassName, String definition) throws Exception {
		try {

			// Process request
			if (logFile != null)
				logFile.logApi(" >> LOAD COS CLASS");
			
			// Write header
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_COS_CLASS);                    

			// Pack and send data; the content is sent in chunks of 16000 characters
			SysListProxy.setString(outMessage.wire, fileName);
			SysListProxy.setString(outMessage.wire, cacheClassName);
			if (definition.length() < 16000) {
				SysListProxy.setInteger(outMessage.wire, 1);
				SysListProxy.setString(outMessage.wire, definition);
			} else {
				int len = (definition.length() - 1) / 16000;
				SysListProxy.setInteger(outMessage.wire, len + 1);
				while (definition.length() > 16000) {
					SysListProxy.setString(outMessage.wire, definition.substring(0, 16000));
					definition = definition.substring(16000);
				}
				if (definition.length() > 0) {
					SysListProxy.setString(outMessage.wire, definition); 
				}
			}

			// Finish up
			outMessage.send(0);
			if (logFile != null)
				logFile.logApi(" << LOAD COS CLASS");
		} catch (Throwable e){
			processException(e);
		}
	}
}
