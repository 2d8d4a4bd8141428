package com.selberix.gateway;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Maps Java data types to the host's data types, and Java names to host names.
 */
public class TypeMap {

	private static final HashMap<String, String> cacheTypes = new HashMap<String, String>();

	static {
		for (String name : new String[] { "int", "long", "short", "byte", "java.lang.Integer",
				"java.lang.Long", "java.lang.Short", "java.lang.Byte" })
			cacheTypes.put(name, "%Integer");
		for (String name : new String[] { "float", "double", "java.lang.Float", "java.lang.Double" })
			cacheTypes.put(name, "%Float");
		for (String name : new String[] { "char", "java.lang.Character", "java.lang.String" })
			cacheTypes.put(name, "%String");
		cacheTypes.put("boolean", "%Boolean");
		cacheTypes.put("java.lang.Boolean", "%Boolean");
		cacheTypes.put("java.sql.Date", "%Date");
		cacheTypes.put("java.sql.Time", "%Time");
		cacheTypes.put("java.sql.Timestamp", "%TimeStamp");
	}

	/** A copy of the map from each Java data type name to the host's data type name. */
	public static HashMap<String, String> getCacheTypes() {
		return new HashMap<String, String>(cacheTypes);
	}

	public static boolean isJavaDataType(String javaName) {
		return cacheTypes.containsKey(javaName);
	}

	/** A host name holds letters, digits and dots only. */
	public static String getCacheClassName(String javaName) {
		return javaName.replace("_", "").replace("$", "");
	}

	public static String getCachePropertyName(String javaName) {
		return getCacheClassName(javaName);
	}

	/** The package prefixes that are never generated: the JDK's own. */
	public static ArrayList<String> getInitialExclusions() {
		return new ArrayList<String>(Arrays.asList("java.", "javax.", "sun.", "com.sun.", "jdk."));
	}

	/** The Java class of a host data type name sent with an overloaded call; null for others. */
	public static Class getJavaClass(String cacheTypeName) {
		switch (cacheTypeName) {
		case "%Integer":
			return int.class;
		case "%String":
			return String.class;
		case "%Float":
			return double.class;
		case "%Boolean":
			return boolean.class;
		case "%Date":
			return Date.class;
		case "%Time":
			return Time.class;
		case "%TimeStamp":
			return Timestamp.class;
		}
		return null;
	}
}
