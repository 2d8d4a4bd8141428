package com.selberix.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the classes of a jar that is imported.
 */
public class ImportClassLoader {
	private String jarPath;

	private ImportClassLoader(String jarPath) {
		this.jarPath = jarPath;
	}

	public static ImportClassLoader newInstance(String jarPath) {
		return new ImportClassLoader(jarPath);
	}

	/** Every class in the jar, in dotted form ("a.b.C", a nested one "a.b.C$D"). */
	public String[] getAllClassNames() throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		try (JarFile jar = new JarFile(jarPath)) {
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				String name = entries.nextElement().getName();
				if (name.endsWith(".class"))
					names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
			}
		}
		return names.toArray(new String[0]);
	}
}
