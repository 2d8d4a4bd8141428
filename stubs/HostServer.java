/*
 * Stand-in for the host database server, which can't be had here. It connects to the gateway,
 * sends one request for each command line read from standard input, answers the callbacks that
 * the gateway sends while serving it (JAVA_OBJECT_CREATED with orefs handed out 1, 2, 3 ...,
 * GET_TIMESTAMP and LOAD_COS_CLASS) and prints the reply's header and items, separated by " | ".
 *
 *   java -cp target/classes stubs/HostServer.java HOST PORT [FOLDER]
 *
 * FOLDER is where generated class definitions are saved as <host class name>.xml (default: the
 * current folder). Commands:
 *   connect [classpath ...] | ping | disconnect | shutdown
 *   generate <class or jar> [exclusion ...] | classes <jar>
 *   release <oref> | new <class> [arg ...] | call <oref or class> <method> [arg ...]
 *   fetch <oref> | send <oref> field=value ... | ondestruct <oref> <method>
 *   classpath <path ...> | load <class>
 *   jdbc connect <url> [user [password]] | jdbc execute <connection> <count> [value ...] <SQL>
 *   jdbc disconnect <connection>
 *   detach | jms | done
 * An argument written plain is sent autotyped; written type:value (a host data type such as
 * %Integer, or a Java class name with an oref as the value) the call is sent as an overloaded
 * one. An argument written [a,b,c] is sent as an array.
 */
package stubs;

import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostServer {
	private static final Pattern IMPORT_TIMESTAMP = Pattern
			.compile("name=\"IMPORTTIMESTAMP\">\\s*<Default>([^<]*)<");

	private InStream in;
	private OutStream out;
	private File folder;
	private int nextOref = 1;
	private ArrayList<String> released = new ArrayList<String>();
	private StringBuilder printed;

	public HostServer(String host, int port, File folder) throws IOException {
		Socket socket = new Socket(host, port);
		in = new InStream(socket.getInputStream(), null);
		out = new OutStream(socket.getOutputStream(), null);
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		HostServer host = new HostServer(args[0], Integer.parseInt(args[1]), new File(args.length > 2 ? args[2] : "."));
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		for (String line = lines.readLine(); line != null; line = lines.readLine()) {
			String printed = line.trim().isEmpty() ? "" : host.command(line);
			if (!printed.isEmpty())
				System.out.println(printed);
		}
	}

	/** Carries out one command line and gives back what it prints. */
	public String command(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		printed = new StringBuilder();
		SysList wire = out.wire;
		switch (words[0]) {
		case "connect":
			request("Y0");
			SysListProxy.setInteger(wire, 0); // protocol version
			SysListProxy.setInteger(wire, 0); // fix escapes
			SysListProxy.setString(wire, "UTF-8"); // server encoding
			SysListProxy.setString(wire, String.valueOf(ProcessHandle.current().pid())); // job number
			SysListProxy.setString(wire, "USER"); // namespace
			list(args, 0);
			SysListProxy.setBoolean(wire, false); // disable output redirect
			SysListProxy.setInteger(wire, 0); // switches
			break;
		case "ping":
			request("YQ");
			break;
		case "disconnect":
			request("Y4");
			break;
		case "shutdown":
			request("Y6");
			out.send(0);
			try {
				in.readHeader();
			} catch (IOException e) {
				return e.getMessage();
			}
			break;
		case "generate":
			request("Y2");
			SysListProxy.setString(wire, args[0]);
			SysListProxy.setInteger(wire, 0); // class path list
			list(args, 1);
			break;
		case "classes":
			request("YC");
			SysListProxy.setString(wire, args.length > 0 ? args[0] : "");
			break;
		case "release":
			released.add(args[0]);
			return "";
		case "new":
			request("Y3");
			SysListProxy.setString(wire, String.valueOf(nextOref++));
			SysListProxy.setString(wire, args[0]);
			arguments(args, 1);
			break;
		case "call":
			request("Y1");
			SysListProxy.setString(wire, args[0]);
			SysListProxy.setString(wire, args[1]);
			arguments(args, 2);
			break;
		case "fetch":
			request("YF");
			SysListProxy.setString(wire, args[0]);
			break;
		case "send":
			request("YS");
			SysListProxy.setString(wire, args[0]);
			SysListProxy.setInteger(wire, args.length - 1);
			for (int i = 1; i < args.length; i++) {
				String[] field = args[i].split("=", 2);
				SysListProxy.setString(wire, field[0]);
				value(field[1]);
			}
			break;
		case "ondestruct":
			request("YR");
			SysListProxy.setString(wire, args[0]);
			SysListProxy.setString(wire, args[1]);
			break;
		case "classpath":
			request("YP");
			list(args, 0);
			break;
		case "load":
			request("YZ");
			SysListProxy.setString(wire, args[0]);
			break;
		case "jdbc":
			request("YM");
			jdbc(line, args);
			break;
		case "detach":
			request("YD");
			out.send(0);
			return "";
		case "done":
			request("YN");
			out.send(0);
			return "";
		case "jms":
			in.readHeader();
			printed.append(new String(in.wire.header)).append(" -> ").append(nextOref).append('\n');
			request("YG");
			SysListProxy.setString(wire, String.valueOf(nextOref++));
			break;
		default:
			return "Unknown command: " + words[0];
		}
		out.send(0);
		return printed.append(reply()).toString();
	}

	/** Starts a request; those that the gateway reads so begin with the orefs released since the last one. */
	private void request(String header) {
		SysListProxy.writeHeader(out.wire, header.getBytes());
		if ("Y3 Y1 YF YS".contains(header)) {
			SysListProxy.setInteger(out.wire, released.size());
			for (String oref : released)
				SysListProxy.setString(out.wire, oref);
			released.clear();
		}
	}

	private void list(String[] args, int from) {
		SysListProxy.setInteger(out.wire, args.length - from);
		for (int i = from; i < args.length; i++)
			SysListProxy.setString(out.wire, args[i]);
	}

	private static String typeOf(String arg) {
		int colon = arg.indexOf(':');
		String type = colon > 0 ? arg.substring(0, colon) : "";
		return type.startsWith("%") || type.contains(".") ? type : null;
	}

	/** Autotyped: -1 and the values; overloaded: the count, then a type and a value each. */
	private void arguments(String[] args, int from) {
		boolean overloaded = false;
		for (int i = from; i < args.length; i++)
			overloaded |= typeOf(args[i]) != null;
		SysListProxy.setInteger(out.wire, args.length == from ? 0 : overloaded ? args.length - from : -1);
		for (int i = from; i < args.length; i++) {
			String type = typeOf(args[i]);
			if (overloaded)
				SysListProxy.setString(out.wire, type == null ? "%String" : type);
			value(type == null ? args[i] : args[i].substring(type.length() + 1));
		}
	}

	/** [a,b,c] goes as an array of the parameter's own type ("other"), its length and elements. */
	private void value(String value) {
		if (value.startsWith("[") && value.endsWith("]")) {
			String inside = value.substring(1, value.length() - 1);
			String[] elements = inside.isEmpty() ? new String[0] : inside.split(",");
			SysListProxy.setString(out.wire, "other");
			list(elements, 0);
		} else {
			SysListProxy.setString(out.wire, value);
		}
	}

	private void jdbc(String line, String[] args) {
		SysListProxy.setString(out.wire, args[0]);
		if (args[0].equals("connect")) {
			for (int i = 1; i <= 3; i++)
				SysListProxy.setString(out.wire, i < args.length ? args[i] : "");
		} else if (args[0].equals("execute")) {
			int count = Integer.parseInt(args[2]);
			String[] words = line.trim().split("\\s+", 5 + count);
			SysListProxy.setString(out.wire, args[1]);
			SysListProxy.setString(out.wire, words[4 + count]);
			list(Arrays.copyOfRange(args, 3, 3 + count), 0);
		} else {
			SysListProxy.setString(out.wire, args[1]);
		}
	}

	/** Answers the gateway's callbacks until the reply comes, and prints it. */
	private String reply() throws Exception {
		while (true) {
			in.readHeader();
			SysList wire = in.wire;
			String header = new String(wire.header);
			if (header.equals("Y9")) { // JAVA_OBJECT_CREATED: new orefs for new objects
				int count = SysListProxy.getInteger(wire);
				printed.append("Y9 ").append(SysListProxy.getString(wire)).append(" ->");
				SysListProxy.writeHeader(out.wire, wire.header);
				for (int i = 0; i < count; i++) {
					printed.append(' ').append(nextOref);
					SysListProxy.setString(out.wire, String.valueOf(nextOref++));
				}
				printed.append('\n');
				out.send(0);
			} else if (header.equals("YT")) { // GET_TIMESTAMP of the definition held for a class
				File file = new File(folder, SysListProxy.getString(wire) + ".xml");
				Matcher held = IMPORT_TIMESTAMP.matcher(file.exists() ? Files.readString(file.toPath()) : "");
				SysListProxy.writeHeader(out.wire, wire.header);
				SysListProxy.setString(out.wire, held.find() ? held.group(1) : "");
				out.send(0);
			} else if (header.equals("YL")) { // LOAD_COS_CLASS: save the definition; no answer
				SysListProxy.getString(wire);
				String name = SysListProxy.getString(wire) + ".xml";
				StringBuilder xml = new StringBuilder();
				for (int chunks = SysListProxy.getInteger(wire); chunks > 0; chunks--)
					xml.append(SysListProxy.getString(wire));
				Files.writeString(new File(folder, name).toPath(), xml);
				printed.append("YL saved ").append(name).append('\n');
			} else {
				StringBuilder text = new StringBuilder(header);
				for (Object item : wire.items)
					text.append(" | ").append(item instanceof byte[] ? new String((byte[]) item) : item);
				return text.toString();
			}
		}
	}
}
