/*
 * Runs a gateway process and drives it with HostServer "generate" commands, then checks the XML
 * class definitions saved as <name>.xml in a fresh folder. HostServer answers the gateway's
 * timestamp callbacks from the IMPORTTIMESTAMP already saved in that folder. A second generate
 * into the same folder therefore skips classes whose class files have not changed since. The tests
 * cover dependencies, exclusions, the naming rules and the unnamed package.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

public class GenerationTest {

	/**
	 * Sorts the names so the expected arrays do not depend on the order in which the file system
	 * lists them.
	 */
	static String[] saved(File folder) {
		String[] names = folder.list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * Reads the saved definition with the platform's default charset.
	 */
	static String read(File folder, String className) throws Exception {
		return new String(Files.readAllBytes(new File(folder, className + ".xml").toPath()));
	}

	/**
	 * Each call makes a new temporary directory, so every generate below starts with no
	 * definitions held.
	 */
	static File folder() throws Exception {
		return Files.createTempDirectory("generated").toFile();
	}

	@Test
	public void generatesAClassAndWhatItDependsOn() throws Exception {
		File folder = folder();
		// The gateway's log goes into its own temporary folder, apart from the folder the
		// definitions are saved in.
		try (GatewayProcess gateway = new GatewayProcess(new File(folder, "log").getPath(), "3")) {
			File saved = folder();
			// The printed text ends with Circle's save and then the Y2 reply, so Circle is the
			// last definition the gateway sends.
			String printed = gateway.connect(saved).command("generate com.selberix.sample.Circle");
			assertTrue(printed, printed.endsWith("YL saved com.selberix.sample.Circle.xml\nY2"));
			// Circle's superclass, its interface and the Point type its members use are generated
			// along with it.
			assertArrayEquals(new String[] { "com.selberix.sample.Base.xml", "com.selberix.sample.Circle.xml",
					"com.selberix.sample.Shape.xml", "com.selberix.sample.geo.Point.xml" }, saved(saved));
			String circle = read(saved, "com.selberix.sample.Circle");
			// Each fragment is asserted on its own, so a failure message names the fragment that
			// is missing.
			for (String part : new String[] { "<Class name=\"com.selberix.sample.Circle\">",
					"<Super>com.selberix.sample.Base,com.selberix.sample.Shape</Super>", "<System>3</System>",
					"<Parameter name=\"IMPORTTIMESTAMP\">", "<Parameter name=\"UNIT\">\n            <Default>1</Default>",
					"Quit:$D(p2) ..%Constructor(p0,\"com.selberix.sample.Circle\",2,p1,p2)",
					"..%IOLR(\"grow\",p0,p1)", "<ClassMethod>1</ClassMethod>",
					"..%SR(p0,\"closedCount\",\"com.selberix.sample.Circle\")", "<Method name=\"distanceTo\">",
					"..%Get(\"getradius\")", "..%Set(\"setradius\",p1)" })
				assertTrue(part, circle.contains(part));
		}
	}

	@Test
	public void upToDateClassesAndExcludedPackagesAreLeftOut() throws Exception {
		try (GatewayProcess gateway = new GatewayProcess()) {
			File saved = folder();
			gateway.connect(saved).command("generate com.selberix.sample.Circle");
			// Every class is up to date in this folder, so nothing is saved and the reply is only
			// the bare Y2.
			assertEquals("Y2", gateway.connect(saved).command("generate com.selberix.sample.Circle"));
			// A changed class keeps the interface that is up to date in its super list
			File classFile = new File(ClassLoader.getSystemResource("com/selberix/sample/Circle.class").toURI());
			// Two seconds later than before makes the class file newer than the IMPORTTIMESTAMP
			// held in Circle.xml, while Base and Shape stay unchanged.
			classFile.setLastModified(classFile.lastModified() + 2000);
			// Only the changed class is saved again.
			assertEquals("YL saved com.selberix.sample.Circle.xml\nY2", gateway.connect(saved).command("generate com.selberix.sample.Circle"));
			assertTrue(read(saved, "com.selberix.sample.Circle").contains("<Super>com.selberix.sample.Base,com.selberix.sample.Shape</Super>"));

			File other = folder();
			// The trailing package prefix is an exclusion, so Point from com.selberix.sample.geo
			// is not generated.
			gateway.connect(other).command("generate com.selberix.sample.Circle com.selberix.sample.geo.");
			assertArrayEquals(new String[] { "com.selberix.sample.Base.xml", "com.selberix.sample.Circle.xml",
					"com.selberix.sample.Shape.xml" }, saved(other));
		}
	}

	@Test
	public void overloadsAndNamesThatClashOrRunLongFollowTheRules() throws Exception {
		try (GatewayProcess gateway = new GatewayProcess()) {
			File saved = folder();
			gateway.connect(saved).command("generate com.selberix.sample.Rules");
			String rules = read(saved, "com.selberix.sample.Rules");
			// Both pick overloads end up in one generated method, and the line checked tests p1
			// before making the call.
			assertTrue(rules, rules.contains("Quit:$D(p1) ..%IOLR(\"pick\",p0,p1)"));
			// The static method fill gets its error check through %ProcessErrorStatic.
			assertTrue(rules, rules.contains("Do:fun'=\"Y1\" ..%ProcessErrorStatic(p0,fun,id)"));
			// value/Value and size/Size differ only in case, and none of them appears in any case,
			// so every clashing member is left out.
			assertFalse(rules, rules.toLowerCase().contains("\"value\"") || rules.toLowerCase().contains("size"));
			// Both long method names share their first 31 characters,
			// "methodWithAVeryLongNameNumberOn", so exactly one method of that name is generated;
			// split with -1 counts its occurrences.
			assertEquals(1, rules.split("<Method name=\"methodWithAVeryLongNameNumberOn\">", -1).length - 1);
			// With its underscores gone, the constant's name is 33 characters long, and no form of
			// it appears, not even a shortened one.
			assertFalse(rules, rules.contains("APARAMETERNAME"));
			assertTrue(rules, rules.contains("<Parameter name=\"SHORTNAME\">"));
		}
	}

	@Test
	public void aClassInTheUnnamedPackageIsGeneratedAgainWhenItChanges() throws Exception {
		File folder = folder();
		try (GatewayProcess gateway = new GatewayProcess(new File(folder, "log").getPath())) {
			File saved = folder();
			gateway.connect(saved).command("generate Widget");
			File classFile = new File(ClassLoader.getSystemResource("Widget.class").toURI());
			// IMPORTTIMESTAMP holds the class file's modification time in java.sql.Timestamp text
			// form.
			assertTrue(read(saved, "Widget").contains(new Timestamp(classFile.lastModified()).toString()));
			assertTrue(new String(Files.readAllBytes(new File(folder, "log").toPath())).contains("Imported constructor: Widget"));
			classFile.setLastModified(classFile.lastModified() + 2000);
			// A change to the class file brings about a new save for a class in the unnamed
			// package as well.
			assertEquals("YL saved Widget.xml\nY2", gateway.connect(saved).command("generate Widget"));
		}
	}
}
