package com.selberix.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds one host class definition and gives it back as XML text: an Export element holding a
 * Class element (attribute name) with Super, ProcedureBlock, System, Parameter (attribute name,
 * its value in Default) and Method elements. A Method (attribute name) holds FormalSpec (its
 * arguments as name:type, separated by commas, '&' before one passed by reference and '=' before
 * a default value), ReturnType, ClassMethod and Implementation. createEmptyClass gives back the
 * Class element and createMethod a Method element, which the other methods take.
 */
public class XMLClassGenerator {

	public Object createEmptyClass(String className) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element export = document.createElement("Export");
		document.appendChild(export);
		return addChild(export, "Class", className);
	}

	private Element addChild(Object parent, String tag, String name) {
		Element element = ((Element) parent).getOwnerDocument().createElement(tag);
		if (name != null)
			element.setAttribute("name", name);
		((Element) parent).appendChild(element);
		return element;
	}

	private void addValue(Object parent, String tag, String value) {
		addChild(parent, tag, null).setTextContent(value);
	}

	public void useProcedureBlock(Object cacheClass, boolean use) {
		addValue(cacheClass, "ProcedureBlock", use ? "1" : "0");
	}

	public void createParameter(Object cacheClass, String name, String value) {
		Element parameter = addChild(cacheClass, "Parameter", name);
		if (value != null)
			addValue(parameter, "Default", value);
	}

	public void createParameter(Object cacheClass, String name, int value) {
		createParameter(cacheClass, name, Integer.toString(value));
	}

	public void createParameter(Object cacheClass, String name, boolean value) {
		createParameter(cacheClass, name, value ? "1" : "0");
	}

	public void defineSystem(Object cacheClass, int level) {
		addValue(cacheClass, "System", Integer.toString(level));
	}

	public void addSuper(Object cacheClass, String superList) {
		addValue(cacheClass, "Super", superList);
	}

	public Object createMethod(Object cacheClass, String name) {
		return addChild(cacheClass, "Method", name);
	}

	public void defineReturnType(Object method, String type) {
		addValue(method, "ReturnType", type);
	}

	public void defineIsStatic(Object method, boolean isStatic) {
		addValue(method, "ClassMethod", isStatic ? "1" : "0");
	}

	public void defineArguments(Object method, String[] types, String[] names) {
		defineArguments(method, types, names, new boolean[names.length], null);
	}

	public void defineArguments(Object method, String[] types, String[] names, boolean[] byReference,
			String[] defaults) {
		StringBuilder spec = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				spec.append(',');
			if (byReference[i])
				spec.append('&');
			spec.append(names[i]).append(':').append(types[i]);
			if (defaults != null && defaults[i] != null)
				spec.append('=').append(defaults[i]);
		}
		addValue(method, "FormalSpec", spec.toString());
	}

	public void defineBody(Object method, String body) {
		addValue(method, "Implementation", body);
	}

	public String saveAsString(Object cacheClass) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter text = new StringWriter();
		transformer.transform(new DOMSource(((Element) cacheClass).getOwnerDocument()), new StreamResult(text));
		return text.toString();
	}
}
