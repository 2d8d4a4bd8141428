package com.selberix.gateway;

import com.selberix.util.XMLClassGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Generates cache proxy classes for java classes.
 */
public class Generator {

	private JavaGateway gateway;

	private XMLClassGenerator classGenerator;

	/**
	 * Type mapping from TypeMap. generate adds an entry for each dependency that has none.
	 */
	private HashMap<String, String> cacheTypes;

	public Generator(JavaGateway gateway) {
		this.gateway = gateway;
		cacheTypes = TypeMap.getCacheTypes();
		classGenerator = new XMLClassGenerator();
	}

	/**
	 * Returns true only when this call saved a proxy class for javaName. It returns false when the
	 * class was already seen, excluded, not public, a non-static member class, or up to date.
	 */
	boolean generate(String javaName) throws Exception {
		// If the class already exists, don't do anything
		if (gateway.alreadyGenerated.containsKey(javaName)) {
			return false;
		}

		// If we are ignoring the class, don't do anything
		if (gateway.exclude(javaName)) {
			return false;
		}

		// Only public classes are generated
		Class c = gateway.loadClass(javaName);
		int modifiers = c.getModifiers();

		if (!Modifier.isPublic(modifiers)) {
			return false;
		}

		// no dollar object can be generated (unless class is static)
		if (javaName.indexOf("$") != -1) {
			if (c.getDeclaringClass() != null) {
				if (!Modifier.isStatic(modifiers)) {
					return false;
				}
			}
		}

		// Add this class to the list of generated classes
		gateway.alreadyGenerated.put(javaName, javaName);

		if (gateway.logFile != null) {
			gateway.logFile.logApi(" <<>> Generating: " + javaName);
		}

		Constructor[] declaredConstructors = c.getDeclaredConstructors();
		Field[] declaredFields = c.getDeclaredFields();
		ArrayList<Field> fields = new ArrayList<Field>();
		ArrayList<Member> constructors = new ArrayList<Member>();
		ArrayList<Field> finalFields = new ArrayList<Field>();
		HashMap<String, String> resolvedNames = new HashMap<String, String>();

		Object cacheClass = null;

		// Taking care of the inheritance

		// superclass
		String superClass = null;
		// The class was put in alreadyGenerated before this point, so recursion through the
		// superclass, interfaces or dependencies that leads back to this class stops at the first
		// check and cannot loop.
		Class ancestor = c.getSuperclass();
		
		if (ancestor != null) {
			superClass = ancestor.getName();
			// Superclass is defined but can be excluded
			if (gateway.exclude(superClass)
					|| !Modifier.isPublic(ancestor.getModifiers())) {
				superClass = null;
			}
			// Superclass is not excluded from being processed call a recursive
			else {
				generate(superClass);
			}
		}

		// interfaces
		Class[] iface = c.getInterfaces();
		ArrayList<String> ifaceList = new ArrayList<String>();

		for (int i = 0; i < iface.length; i++) {
			String ifaceName = iface[i].getName();

			if (Modifier.isPublic(iface[i].getModifiers())) {
				if (!ifaceName.equals("java.lang.Runnable")) {
					if (!gateway.exclude(ifaceName)) {
						// Listed as the superclass is, also when already generated or up to date
						generate(ifaceName);
						ifaceList.add(ifaceName);
					}
				}
			}
		}

		String packageName = null;
		String className = null;

		Package pack = c.getPackage();

		// Since JDK 9 a class in the unnamed package has a Package named ""
		if (pack != null && !pack.getName().isEmpty()) {
			packageName = pack.getName();
			// Strips the package and the dot. Example: "a.b.Outer$In" in package "a.b" gives
			// "Outer$In".
			className = javaName.substring(packageName.length() + 1);
		} else {
			className = javaName;
		}

		// Collect the classes this class depends on
		ArrayList<String> dependencies = gateway.getDependencies(c);

		// Map each dependency to its own name if it has no type mapping yet
		for (int i = 0; i < dependencies.size(); i++) {
			String nestedClass = dependencies.get(i);

			// Every dependency gets a type entry before any of them is generated, so a dependency
			// that refers to another one finds it in cacheTypes during its own recursive call.
			// These entries go into the map held in cacheTypes, which came from
			// TypeMap.getCacheTypes.
			if (!cacheTypes.containsKey(nestedClass)) {
				cacheTypes.put(nestedClass, nestedClass);
			}

		}

		// generating nested classes (Map table will now have entries for all
		// nested classes)
		for (int i = 0; i < dependencies.size(); i++) {
			String nestedClass = dependencies.get(i);
			// recursive call to generating imediate classes
			generate(nestedClass);
		}

		// store ifaces in an array list of classes
		ArrayList<Class> ifaceClassesList = new ArrayList<Class>();

		for (int i = 0; i < ifaceList.size(); i++) {
			ifaceClassesList.add(gateway.loadClass(ifaceList.get(i)));
		}

		// Separating "Instance" variables from "Class" variables.
		for (int i = 0; i < declaredFields.length; i++) {

			int mod = declaredFields[i].getModifiers();

			if (!Modifier.isPublic(mod)) {
				continue;
			}

			// Public static final fields become class parameters holding their value. All other
			// public fields get setter and getter methods.
			if (Modifier.isFinal(mod) && Modifier.isStatic(mod)) {
				finalFields.add(declaredFields[i]);
				continue;
			}

			fields.add(declaredFields[i]);
		}

		for (int i = 0; i < declaredConstructors.length; i++) {
			if (Modifier.isPublic(declaredConstructors[i].getModifiers())) {
				constructors.add(declaredConstructors[i]);
			}
		}

		// Get the import timestamp, or null if the class is up to date
		String importTime = gateway.upToDate(javaName, className);

		// Nothing to import
		if (importTime == null) {
			// The class stays in alreadyGenerated even though nothing is saved, so later calls for
			// it also return false.
			return false;
		}

		// create the empty cache class
		cacheClass = classGenerator
				.createEmptyClass(TypeMap.getCacheClassName(javaName));

		classGenerator.useProcedureBlock(cacheClass, true);

		classGenerator.createParameter(cacheClass, "IMPORTTIMESTAMP",
				importTime);

		// If we need to mark class as system class
		if (JavaGateway.systemClassLevel != 0) {
			classGenerator.defineSystem(cacheClass, JavaGateway.systemClassLevel);
		}

		synchronized (classGenerator) {
			if (cacheClass != null) {
				// specifying the types
				generateSuper(superClass, ifaceList, cacheClass);

				if (!constructors.isEmpty()) {
					generateConstructorCode(cacheClass, constructors, javaName);
				}

				if (gateway.logFile != null) {
					gateway.logFile.logApi(" <<>> Imported constructor: "
							+ className);
				}

			}

			// Names come only from public methods declared here, while overloads are gathered from
			// getMethods, which includes public inherited methods. Each chosen name therefore
			// covers inherited overloads of that name too. An inherited method whose name is not
			// redeclared here gets no proxy method of its own.
			Method[] all = c.getMethods();
			Method[] dec = c.getDeclaredMethods();
			HashSet<String> methodSet = new HashSet<String>();

			for (int i = 0; i < dec.length; i++) {
				if (Modifier.isPublic(dec[i].getModifiers())) {
					methodSet.add(dec[i].getName());
				}
			}

			Object[] methods = methodSet.toArray();

			for (int i = 0; i < methods.length; i++) {
				String methodName = (String) methods[i];
				ArrayList<Method> list = getAllOverloads(methodName, all);

				if (list.size() == 1) {
					String helpMethodName = resolveName(resolvedNames,
							methodName, c);

					if ((cacheClass != null) && (helpMethodName != null)) {
						generateMethod(cacheClass, helpMethodName, list.get(0),
								javaName);

						if (gateway.logFile != null) {
							gateway.logFile.logApi(" <<>> Imported: "
									+ methodName + " as " + helpMethodName);
						}

						// Save the (first mapping)
						resolvedNames.put(methodName, helpMethodName);
					}

				} else {
					// Making sure we don't try to overload a static with
					// non-static or something,which would be an error

					// Getting the init value based on the first method
					boolean esig = !(list.get(0).getReturnType().getName()
							.equals("void"));

					boolean stat = Modifier.isStatic(list.get(0).getModifiers());
					boolean failed = false;

					for (int j = 1; j < list.size(); j++) {
						Method item = list.get(j);

						// Figuring out if esig method
						if (!esig) {
							esig = !(item.getReturnType().getName()
									.equals("void"));
						}

						// Figuring out if static or not
						if (Modifier.isStatic(item.getModifiers()) != stat) {
							failed = true;

							if (gateway.logFile != null) {
								gateway.logFile
										.logApi(" <<>> WARNING: Unable to import method: "
												+ item.getName()
												+ ". Unable to"
												+ "override an instance method with a class method (or vice"
												+ "versa)");
							}

							break;
						}
					}

					if (!failed) {
						// If we can not extract a most generic operation, we
						// fail
						Method m = getMostGeneric(list, c);

						if (m != null) {
							for (int i2 = 0; i2 < all.length; i2++) {
								// m is taken from list, which is itself drawn from all, so this
								// finds the chosen method. Its name is resolved only when it
								// matches.
								if (m.equals(all[i2])) {
									String helpName = resolveName(
											resolvedNames, methodName, c);
									if (helpName == null) {
										break;
									}
									// generating the overloaded method
									generateOverloadedMethod(cacheClass,
											javaName, m, helpName, esig);

									if (gateway.logFile != null) {
										gateway.logFile.logApi(" <<>> Imported: "
												+ methodName
												+ " as "
												+ helpName);
									}

									// Save the (first) mapping
									resolvedNames.put(methodName, helpName);
								}
							}
						}
					}
				}
			}

			// Step through all the properties and create setter and getter
			// methods
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				String fieldName = field.getName();
				boolean staticField = Modifier.isStatic(field.getModifiers());
				String newName = TypeMap.getCachePropertyName(fieldName);

				// See if property with the same name (exept for the case) has
				// already been created earlier
				boolean fieldDef = false;

				// Every other field is checked, not only earlier ones, so all fields in a
				// case-insensitive clash are skipped, not just the later one.
				for (int j = 0; j < fields.size(); j++) {
					if (i == j) {
						continue;
					}

					Field f = fields.get(j);
					String propCandidate = TypeMap.getCachePropertyName(f.getName());

					if (newName.equalsIgnoreCase(propCandidate)) {
						fieldDef = true;
					}
				}

				// if property with the same name (but different case) do not
				// import it
				if (!fieldDef) {

					String propClass = field.getType().getName();
					String cPropClass = TypeMap.getCachePropertyName(propClass);
					// Only names beginning with "[[" (arrays of two or more dimensions) map to
					// %ListOfObjects. A single-dimension array name is looked up like any other
					// type and usually ends up as %ObjectHandle.
					String ccPropClass = getCacheType(cPropClass);

					// If the method name is defined by this time set() will
					// not be generated
					if (noGetSetterDefined(resolvedNames, "set" + newName)) {

						if (cacheClass != null) {
							generateSetter(cacheClass, newName,
									ccPropClass, field.getType(), staticField,
									javaName, fieldName);
						}

						if (gateway.logFile != null) {
							gateway.logFile.logApi(" <<>> Generated setter for: "
									+ fieldName);
						}
					} else {
						if (gateway.logFile != null) {
							gateway.logFile.logApi(" <<>> Skipped setter for: "
									+ fieldName);
						}
					}

					// If the method name is defined by this time get() will not be
					// generated
					if (noGetSetterDefined(resolvedNames, "get" + newName)) {

						if (cacheClass != null) {
							generateGetter(cacheClass, newName,
									ccPropClass, staticField, javaName, fieldName);
						}

						if (gateway.logFile != null) {
							gateway.logFile.logApi(" <<>> Generated getter for: "
									+ fieldName);
						}
					} else {

						if (gateway.logFile != null) {
							gateway.logFile.logApi(" <<>> Skipped getter for: "
									+ fieldName);
						}

					}

				}

			}

			// Creating the final variables
			for (int i = 0; i < finalFields.size(); i++) {
				Field field = finalFields.get(i);
				String name = TypeMap.getCachePropertyName(field.getName());

				// See if property with the same name (exept for the case) has
				// already been created earlier
				boolean caseDefined = false;

				for (int j = 0; j < finalFields.size(); j++) {
					if (i == j) {
						continue;
					}

					Field f = finalFields.get(j);
					String propCandidate = TypeMap.getCachePropertyName(f.getName());

					if (name.equalsIgnoreCase(propCandidate)) {
						caseDefined = true;
						break;
					}
				}

				// if property with the same name (but different case), do not
				// create it
				if (caseDefined) {

					if (gateway.logFile != null) {
						gateway.logFile
								.logApi(" <<>> WARNING: Unable to import property: "
										+ field.getName()
										+ ". Property with the same name but "
										+ " different case sensitivity already exists");
					}

					continue;
				}

				// Parameter names longer than 31 characters are skipped instead of truncated,
				// unlike method names.
				if (name.length() > 31) {
					if (gateway.logFile != null) {
						gateway.logFile
								.logApi(" <<>> WARNING: Unable to import property: "
										+ field.getName()
										+ ". Property name is longer than 31 "
										+ "characters");
					}

					continue;
				}

				// For a static field the object argument to Field.get is ignored.
				Object value = field.get(c);
				String val = "";

				if (value == null) {
					val = "";
				} else {
					val = value.toString();
				}

				String type = field.getType().getName();

				// Creating the parameter with this name and this value
				if (cacheClass != null) {
					// Primitive fields never give null, so val is parsed back from its toString
					// form. Other primitive types such as long or char fall through to the string
					// branch.
					if (type.equals("int") || type.equals("short")) {
						classGenerator.createParameter(cacheClass, name,
								Integer.parseInt(val));
					} else if (type.equals("boolean")) {
						if (val.equals("true")) {
							classGenerator.createParameter(cacheClass, name,
									true);
						} else {
							classGenerator.createParameter(cacheClass, name,
									false);
						}
					} else {
						// A null value and an empty string both produce a parameter with a null
						// value.
						if (val.equals("")) {
							val = null;
						}

						classGenerator.createParameter(cacheClass, name, val);
					}
				}

			}

			// Saving the class
			if (cacheClass != null) {
				// Saving the constructed class on the server.
				gateway.loadCOSClass(javaName, TypeMap
						.getCacheClassName(javaName), classGenerator
						.saveAsString(cacheClass));
			}
		}

		return true;
	}

	/**
	 * Extracts the method that is the most generic of the Overloaded set of
	 * methods
	 */
	private Method getMostGeneric(ArrayList<Method> methodList, Class theClass) {
		// If there are 2 methods in the set declared by different classes,
		// select the one with more parameters.
		if (methodList.size() == 2) {
			Method m1 = methodList.get(0);
			Method m2 = methodList.get(1);

			Class c1 = m1.getDeclaringClass();
			Class c2 = m2.getDeclaringClass();

			if (c1 != c2) {
				Class[] p1 = m1.getParameterTypes();
				Class[] p2 = m2.getParameterTypes();

				if (p1.length > p2.length) {
					return m1;
				}

				return m2;
			}
		}

		// methodList must be non-empty.
		Method m = methodList.get(0);
		int numOfParams = m.getParameterTypes().length;
		// Return type name
		String rt = m.getReturnType().getName();

		for (int i = 1; i < methodList.size(); i++) {
			Method tmp = methodList.get(i);
			int tmpNumOfParams = tmp.getParameterTypes().length;
			String hrt = tmp.getReturnType().getName();

			// If more params
			if (tmpNumOfParams > numOfParams) {
				m = tmp;
				rt = hrt;
				numOfParams = tmpNumOfParams;
				// If number of params is the same but we have sig and instead
				// of void otherwise
			} else if (tmpNumOfParams == numOfParams) {
				if (rt.equals("void") && !hrt.equals("void")) {
					m = tmp;
					rt = hrt;
					numOfParams = tmpNumOfParams;
					// If number of params is the same and both are sigs or
					// both void, check if the methods are declared in the
					// same class (if so), use the top one
				} else if ((rt.equals("void") && hrt.equals("void"))
						|| (!rt.equals("void") && !hrt.equals("void"))) {
					if ((m.getDeclaringClass() == theClass)
							&& (tmp.getDeclaringClass() == theClass)) {
						continue;
					}
					return null;
				}
			}
		}

		return m;
	}

	/**
	 * Generates ArrayList of methods matching the methodNeed name
	 */
	private ArrayList<Method> getAllOverloads(String methodNeed, Method[] all) {
		ArrayList<Method> overloaded = new ArrayList<Method>();

		for (int i = 0; i < all.length; i++) {
			if (all[i].getName().equals(methodNeed)) {
				overloaded.add(all[i]);
			}
		}

		return overloaded;
	}

	/**
	 * Specifies the superclass and interface list
	 */
	private void generateSuper(String superName, ArrayList<String> ifaceList,
			Object cacheClass) throws Exception {
		// Example: a superclass plus two interfaces gives "S,I1,I2" in cache names. Without a
		// superclass the list starts at the first interface with no leading comma.
		String superStr = "";

		// If no superclass, or interfaces
		if ((superName == null) && (ifaceList.isEmpty())) {
			// Classes with nothing to extend derive directly from %Net.Remote.Proxy.
			classGenerator.addSuper(cacheClass, "%Net.Remote.Proxy");
		} else {
			if (superName != null) {
				superStr = TypeMap.getCacheClassName(superName);
			}

			for (int i = 0; i < ifaceList.size(); i++) {
				if (!superStr.equals("")) {
					superStr = (superStr + ",");
				}

				superStr = superStr
						+ TypeMap.getCacheClassName(ifaceList.get(i));
			}

			classGenerator.addSuper(cacheClass, superStr);
		}
	}

	// beautify this!
	/**
	 * Constructs the array of constructors
	 */
	private void getAllConstructors(String creatorClassName,
			ArrayList<Member> decls) throws Exception {
		// Load the calss
		Class theClass = gateway.loadClass(creatorClassName);

		if (theClass == null) {
			return;
		}

		Constructor[] cons = theClass.getConstructors();

		for (int i = 0; i < cons.length; i++) {
			decls.add(cons[i]);
		}

		String className = theClass.getName();

		// No recursion for the root class
		if (className.equals("java.lang.Object")) {
			return;
		}

		// Walks up the superclass chain until java.lang.Object. It is only called for classes,
		// because interfaces have no constructors and are never passed here.
		getAllConstructors(theClass.getSuperclass().getName(), decls);
	}

	/**
	 * creates the %OnNew initializer.
	 */
	private void generateConstructorCode(Object cacheClass,
			ArrayList<Member> constructors, String creatorClassName)
			throws Exception {
		Object constr = classGenerator.createMethod(cacheClass, "%OnNew");
		classGenerator.defineReturnType(constr, "%Status");

		// Adds the constructors of the class and its superclasses
		getAllConstructors(creatorClassName, constructors);

		// extracts the longest one
		Constructor tmp = (Constructor) constructors.get(0);
		int maxPar = 0;

		for (int i = 0; i < constructors.size(); i++) {
			Constructor f = (Constructor) constructors.get(i);
			int n = f.getParameterTypes().length;

			if (maxPar < n) {
				maxPar = n;
				tmp = (Constructor) constructors.get(i);
			}
		}

		// Generate the parameters
		generateParameters(constr, tmp.getParameterTypes().length + 1);
		classGenerator.defineBody(constr, generateConstructorBody(
				creatorClassName, maxPar));
	}

	/**
	 * Creates overloaded method
	 */
	private void generateOverloadedMethod(Object cacheClass, String creatorClass,
			Method mostGeneric, String methodName, boolean esig) throws Exception {
		Object method = classGenerator.createMethod(cacheClass, methodName);
		boolean stat = false;

		if (Modifier.isStatic(mostGeneric.getModifiers())) {
			stat = true;
			classGenerator.defineIsStatic(method, true);
		}

		String type = null;

		// If esig, then set this type
		if (esig) {
			type = "%ObjectHandle";
			classGenerator.defineReturnType(method, type);
		}

		// Set the number of parameters
		int numOfParams = mostGeneric.getParameterTypes().length;

		// Static proxies take the handle as p0, so they get one more argument than the Java
		// method.
		if (stat) {
			numOfParams = numOfParams + 1;
		}

		// Creates parameters
		generateParameters(method, numOfParams);
		classGenerator.defineBody(method, (generateOverloadedBody(stat, false,
				numOfParams, type, creatorClass, mostGeneric.getName())));
	}

	/**
	 * Constructs regular cache method based on the given java method
	 */
	private void generateMethod(Object cacheClass, String methodName,
			Method javaMethod, String creatorClassName) throws Exception {
		Object method = classGenerator.createMethod(cacheClass, methodName);
		boolean stat = false;

		// Set the argument list
		if (Modifier.isStatic(javaMethod.getModifiers())) {
			stat = true;
			classGenerator.defineIsStatic(method, true);
		}

		String rt = javaMethod.getReturnType().getName();
		String ret = null;

		// If return type is not void, put the return type
		if (!rt.equals("void")) {
			ret = "%ObjectHandle";
			classGenerator.defineReturnType(method, ret);
		}

		// Set the number of parameters
		if (stat) {
			generateParameters(method, javaMethod.getParameterTypes().length + 1);
		} else {
			generateParameters(method, javaMethod.getParameterTypes().length);
		}

		classGenerator.defineBody(method, generateBody(stat, ret, javaMethod
				.getParameterTypes(), creatorClassName, javaMethod.getName()));
	}

	/**
	 * Maps a java method name to a cache method name, or returns null if it
	 * cannot be mapped
	 */
	private String resolveName(HashMap<String, String> resolvedNames, String methodName, Class theClass) throws Exception {
		// Returns the cache name for the Java method methodName, or null if it cannot be used.
		Method[] all = theClass.getMethods();
		// Check to see a method name exists with the same name but different
		// case sensitivity
		boolean defined = false;

		for (int i = 0; i < all.length; i++) {
			String mName = all[i].getName();

			// A public method whose name differs from this one only by case blocks the mapping
			// entirely, because generated names that differ only by case would clash.
			if (methodName.equalsIgnoreCase(mName) && !methodName.equals(mName)) {
				defined = true;
				break;
			}
		}

		// If the name is not defined with different case
		if (!defined) {
			String tmpName = TypeMap.getCachePropertyName(methodName);

			// If name can be mapped without truncation
			if (tmpName.length() <= 31) {
				Iterator it = resolvedNames.keySet().iterator();

				while (it.hasNext()) {
					Object o = it.next();
					String name = resolvedNames.get(o);

					// Names already produced in this class are compared ignoring case, and a clash
					// returns null. A warning is logged only when the spelling differs.
					if (name.equalsIgnoreCase(tmpName)) {
						if (!name.equals(tmpName) && gateway.logFile != null) {
							gateway.logFile
									.logApi(" <<>> WARNING: Unable to import method: "
											+ methodName
											+ " method with the same name, but different "
											+ " case-sensitivity already exists: "
											+ name);
						}

						return null;
					}
				}

				return tmpName;
			}

			// Generate warning for the user
			if (gateway.logFile != null) {
				gateway.logFile.logApi(" <<>> WARNING: method " + tmpName
						+ " name will be" + " truncated");
			}

			// Example: a 40-character name keeps its first 31 characters.
			String tName = tmpName.substring(0, 31);

			// If truncated name is already defined, fail
			if (resolvedNames.containsValue(tName)) {
				if (gateway.logFile != null) {
					gateway.logFile
							.logApi(" <<>> WARNING: Unable to import method: "
									+ methodName
									+ ". Method name is longer than 31 characters and "
									+ "the same prefix (first 31 characters) is already used");
				}

				return null;
			}

			return tName;
		}

		if (gateway.logFile != null) {
			gateway.logFile.logApi(" <<>> WARNING: Unable to import method: "
					+ methodName + ". Method name is longer than 31 characters and "
					+ "the same prefix (first 31 characters) is already used");
		}

		return null;
	}
	
	

	/**
	 * set and get methods might be letter exchanged in the java class. In this
	 * case only the first one will be created
	 */
	private boolean noGetSetterDefined(HashMap<String, String> resolvedNames, String name) {
		// Returns false if name matches a name already produced from a Java method, ignoring case.
		Iterator it = resolvedNames.keySet().iterator();

		while (it.hasNext()) {
			Object o = it.next();
			String nm = resolvedNames.get(o);

			if (name.equalsIgnoreCase(nm)) {
				return false;
			}

			if (name.length() > 31) {
				return false;
			}

		}

		return true;
	}

	/**
	 * This creates a setter for either static or ordinary properties (more
	 * precisely).
	 */
	private void generateSetter(Object cacheClass, String fieldName,
			String cacheTypeName, Class fieldType, boolean stat,
			String creatorClassName, String originalName) throws Exception {
		Object method = classGenerator.createMethod(cacheClass, "set"
				+ fieldName);
		String[] argType;
		String[] argName;
		String body;

		if (stat) {
			argType = new String[2];
			argType[0] = "%ObjectHandle";
			argType[1] = "%ObjectHandle";
			argName = new String[2];
			argName[0] = "p0";
			argName[1] = "p1";
			classGenerator.defineIsStatic(method, true);
			// Static setters take the handle in p0 and the value in p1, and pass the class name.
			// The call names the Java field, not the cache property name.
			body = "	Do ..%SetStatic(p0,\"set" + originalName + "\",p1,\""
					+ creatorClassName + "\"";
		} else {
			argType = new String[1];
			argType[0] = "%ObjectHandle";
			argName = new String[1];
			argName[0] = "p1";
			body = "	Do ..%Set(\"set" + originalName + "\",p1";
		}

		// If array add the class name
		if (fieldType.isArray()) {
			body = body + ",\"" + fieldType.getName() + "\")\r\n" ;
		} else {
			body = body + ")\r\n";
		}

		classGenerator.defineArguments(method, argType, argName);
		classGenerator.defineBody(method, body);
	}

	/**
	 * This creates a getter for either static or ordinary properties (more
	 * precisely).
	 */
	private void generateGetter(Object cacheClass, String fieldName,
			String cacheTypeName, boolean stat, String creatorClassName, String originalName)
			throws Exception {
		Object method = classGenerator.createMethod(cacheClass, "get"
				+ fieldName);
		classGenerator.defineReturnType(method, cacheTypeName);
		String body;

		if (stat) {
			String[] argType = new String[1];
			argType[0] = "%ObjectHandle";
			String[] argName = new String[1];
			argName[0] = "p";
			classGenerator.defineArguments(method, argType, argName);
			classGenerator.defineIsStatic(method, true);
			body = "	Quit ..%GetStatic(p,\"get" + originalName + "\",\""
					+ creatorClassName + "\")\r\n";
		} else {
			body = "	Quit ..%Get(\"get" + originalName + "\")\r\n";
		}

		classGenerator.defineBody(method, body);
	}

	/**
	 * Defines count %ObjectHandle arguments named p0, p1, ...
	 */
	private void generateParameters(Object method, int count) throws Exception {
		String[] argTypes = new String[count];
		String[] argNames = new String[count];
		boolean[] orefArguments = new boolean[count];

		// A count of zero defines no arguments at all. Each argument is typed %ObjectHandle and
		// flagged true in the third array passed to defineArguments.
		if (count != 0) {
			for (int i = 0; i < count; i++) {
				argTypes[i] = "%ObjectHandle";
				argNames[i] = "p" + i;
				orefArguments[i] = true;
			}

			classGenerator.defineArguments(method, argTypes, argNames,
					orefArguments, null);
		}
	}

	/**
	 * Creates Body of the constructor
	 */
	private String generateConstructorBody(String creatorClassName, int maxLength) {
		String ret = "	Quit:'$D(p0) $$$OK" + "\r\n";

		// Tries the longest argument list first, so the highest defined pN decides the call.
		// Example: maxLength 2 emits a test on p2 that passes p1,p2, then a test on p1 that passes
		// p1, then a call with count 0.
		for (int i = maxLength; i >= 1; i--) {
			ret = ret + "	Quit:$D(p" + i + ") ..%Constructor(p0,\""
					+ creatorClassName + "\"," + i;

			for (int j = 1; j <= i; j++) {
				ret = ret + ",p" + j;
			}

			ret = ret + ")" + "\r\n";
		}

		ret = ret + "	Quit ..%Constructor(p0,\"" + creatorClassName
				+ "\",0)";
		return ret;
	}

	/**
	 * Creates the body of the overloaded method
	 */
	private String generateOverloadedBody(boolean stat, boolean con, int indices,
			String rType, String cls, String mName) {
		if (con) {
			return generateConstructorBody(mName, indices);
		}

		StringBuffer buff = new StringBuffer();

		// Exceptions for simple cases
		if (stat && (indices <= 5)) {
			return generateOverloadBodyTemplate(buff, true, (rType != null),
					indices - 1, cls, mName);
		} else if (!stat && (indices <= 4)) {
			return generateOverloadBodyTemplate(buff, false, (rType != null),
					indices, cls, mName);
		}

		int startIndex = 0;

		if (stat) {
			startIndex = 1;
		}

		String arrCount = "";

		// Builds a runtime count of how many arguments were passed. Example: static with indices 3
		// gives "$D(p1)+$D(p2)". With no arguments it gives "0".
		for (int i = startIndex; i < indices; i++) {
			arrCount = arrCount + "$D(p" + i + ")+";
		}

		if (indices - startIndex != 0) {
			arrCount = arrCount.substring(0, arrCount.length() - 1);
		} else {
			arrCount = "0";
		}

		String oref;

		if (stat) {
			oref = "p0";
			buff.append("	Do ..%PreInvokeStatic(p0,\"" + cls + "\")\r\n");
		} else {
			oref = "..Gateway";
			buff.append("	Do ..%PreInvoke()\r\n");
		}

		buff.append("	Set x=$zobjexport(\"" + mName + "\",18)\r\n");
		buff.append("	Set x=$zobjexport(" + arrCount + ",18)\r\n");

		for (int i = startIndex; i < indices; i++) {
			buff
					.append("	Do:$D(p" + i + ") ..%OverloadWrite(" + oref
							+ ",p" + i + ")\r\n");
		}

		if (rType == null) {
			buff.append("	Set x=$zobjexport(\"Y1\",8)\r\n");
			buff.append("	Set id=$zobjexport(9),fun=$zobjexport(15)\r\n");

			if (stat) {
				buff
						.append("	Do:fun'=\"Y1\" ..%ProcessErrorStatic(p0,fun,id)\r\n");
			} else {
				buff.append("	Do:fun'=\"Y1\" ..%ProcessError(fun,id)\r\n");
			}

			for (int i = startIndex; i < indices; i++) {
				buff.append("	If $D(p" + i + ") Set:$zobjexport(17) p" + i
						+ "=..%ReadArrayArgument(" + oref + ")\r\n");
			}

			if (stat) {
				buff.append("	Do:fun'=\"Y5\" ..%PostInvokeStatic(p0)\r\n");
			} else {
				buff.append("	Do:fun'=\"Y5\" ..%PostInvoke()\r\n");
			}
		} else {
			buff.append("	Set x=..%GetObject(" + oref + ")\r\n");

			for (int i = startIndex; i < indices; i++) {
				buff.append("	If $D(p" + i + ") Set:$zobjexport(17) p" + i
						+ "=..%ReadArrayArgument(" + oref + ")\r\n");
			}

			if (stat) {
				buff.append("	Do ..%PostInvokeStatic(p0)\r\n");
			} else {
				buff.append("	Do ..%PostInvoke()\r\n");
			}

			buff.append("	Quit x\r\n");
		}

		return buff.toString();
	}

	/**
	 * Generates body of the regular method
	 */
	private String generateBody(boolean stat, String rType, Class[] paramLst,
			String sClazz, String methodName) {
		// Up to five parameters with no arrays use the one-line %I/%IR/%S/%SR form. Any array
		// parameter needs the %WriteArray path below.
		if (paramLst.length <= 5) {
			boolean flag = true;

			// Write special code for simple printing parameters
			for (int i = 0; i < paramLst.length; i++) {
				if (paramLst[i].isArray()) {
					flag = false;
					break;
				}

			}

			if (flag) {
				if (!stat)
					return generateBodyTemplateInstance(new StringBuffer(),
							(rType != null), paramLst.length, methodName);
				else
					return generateBodyTemplateStatic(new StringBuffer(),
							(rType != null), paramLst.length, sClazz,
							methodName);
			}
		}

		StringBuffer buff = new StringBuffer();
		int paramShift = 0;
		String selfOref;

		// For static methods p0 carries the handle, so Java parameter i maps to p(i+1).
		if (stat) {
			paramShift = 1;
			selfOref = "p0";
			buff.append("	Do ..%PreInvokeStatic(p0,\"" + sClazz + "\")\r\n");
		} else {
			selfOref = "..Gateway";
			buff.append("	Do ..%PreInvoke()\r\n");
		}

		buff.append("	Set x=$zobjexport(\"" + methodName + "\",18)\r\n");
		buff.append("	Set x=$zobjexport(-1,18)\r\n");

		for (int i = 0; i < paramLst.length; i++) {
			if (paramLst[i].isArray()) {
				buff.append("	Do ..%WriteArray(" + selfOref + ",\""
						+ paramLst[i].getName() + "\",p" + (i + paramShift)
						+ ")\r\n");
			} else {
				buff.append("	Set x=$zobjexport(p" + (i + paramShift)
						+ ",18)\r\n");
			}
		}

		if (rType == null) {
			buff.append("	Set x=$zobjexport(\"Y1\",8)\r\n");
			buff.append("	Set id=$zobjexport(9),fun=$zobjexport(15)\r\n");

			if (stat) {
				buff
						.append("	Do:fun'=\"Y1\" ..%ProcessErrorStatic(p0,fun,id)\r\n");
			} else {
				buff.append("	Do:fun'=\"Y1\" ..%ProcessError(fun,id)\r\n");
			}

			for (int i = 0; i < paramLst.length; i++) {
				buff.append("	Set:$zobjexport(17) p" + (i + paramShift)
						+ "=..%ReadArrayArgument(" + selfOref + ")\r\n");
			}

			if (stat) {
				buff.append("	Do:fun'=\"Y5\" ..%PostInvokeStatic(p0)\r\n");
			} else {
				buff.append("	Do:fun'=\"Y5\" ..%PostInvoke()\r\n");
			}
		} else {
			buff.append("	Set x=..%GetObject(" + selfOref + ")\r\n");

			for (int i = 0; i < paramLst.length; i++) {
				buff.append("	Set:$zobjexport(17) p" + (i + paramShift)
						+ "=..%ReadArrayArgument(" + selfOref + ")\r\n");
			}

			if (stat) {
				buff.append("	Do ..%PostInvokeStatic(p0)\r\n");
			} else {
				buff.append("	Do ..%PostInvoke()\r\n");
			}

			buff.append("	Quit x\r\n");
		}

		return buff.toString();
	}

	/**
	 * Generate IOP template, used to handle simple case methods that do not
	 * accept arrays
	 */
	private String generateBodyTemplateInstance(StringBuffer buff, boolean esig,
			int iNumOfArgs, String name) {
		if (esig) {
			buff.append("	Quit ..%IR(\"" + name + "\"");
		} else {
			buff.append("	Do ..%I(\"" + name + "\"");
		}

		// Zero arguments appends nothing. Example: Do ..%I("f").
		if (iNumOfArgs == 1) {
			buff.append(",p0");
		} else if (iNumOfArgs == 2) {
			buff.append(",p0,p1");
		} else if (iNumOfArgs == 3) {
			buff.append(",p0,p1,p2");
		} else if (iNumOfArgs == 4) {
			buff.append(",p0,p1,p2,p3");
		} else if (iNumOfArgs == 5) {
			buff.append(",p0,p1,p2,p3,p4");
		}

		buff.append(")" + "\r\n");
		return buff.toString();
	}

	/**
	 * Display the body of the method for simple cases (without arrays)
	 */
	private String generateBodyTemplateStatic(StringBuffer buff, boolean esig,
			int iNumOfArgs, String javaClass, String name) {
		if (esig) {
			buff.append("	Quit ..%SR(p0,\"" + name + "\",\"" + javaClass
					+ "\"");
		} else {
			buff.append("	Do ..%S(p0,\"" + name + "\",\"" + javaClass + "\"");
		}

		// Arguments start at p1 because p0 is the handle passed first.
		if (iNumOfArgs == 1) {
			buff.append(",p1");
		} else if (iNumOfArgs == 2) {
			buff.append(",p1,p2");
		} else if (iNumOfArgs == 3) {
			buff.append(",p1,p2,p3");
		} else if (iNumOfArgs == 4) {
			buff.append(",p1,p2,p3,p4");
		} else if (iNumOfArgs == 5) {
			buff.append(",p1,p2,p3,p4,p5");
		}

		buff.append(")" + "\r\n");
		return buff.toString();
	}

	/**
	 * Generate the template for overloaded methods
	 */
	private String generateOverloadBodyTemplate(StringBuffer buff,
			boolean isStatic, boolean esig, int iNumOfArgs, String javaClass,
			String name) {
		String part2, p1, p2, p3, p4, p5, stat;

		// For static calls the Java arguments are p1..p5 after the handle p0. For instance calls
		// they are p0..p4.
		if (isStatic) {
			part2 = "(p0,\"" + name + "\",\"" + javaClass + "\"";
			p1 = "p1";
			p2 = "p2";
			p3 = "p3";
			p4 = "p4";
			p5 = "p5";
			stat = "SOL";
		} else {
			part2 = "(\"" + name + "\"";
			p1 = "p0";
			p2 = "p1";
			p3 = "p2";
			p4 = "p3";
			p5 = "p4";
			stat = "IOL";
		}

		// if return is esig, the returning variant is called
		if (esig) {
			stat = stat + "R";
		}

		// Emitted lines run from the most arguments to the fewest, and the first one whose last
		// argument is defined makes the call. Example: an instance method "f" with two arguments
		// and a return value gives Quit:$D(p1) ..%IOLR("f",p0,p1), then Quit:$D(p0)
		// ..%IOLR("f",p0), then Quit ..%IOLR("f").
		String part1 = stat + part2; // p0,"..."
		// Coding serial number of arguments

		if (iNumOfArgs == 5) {
			if (esig) {
				buff.append("	Quit:$D(" + p4 + ") ..%" + part1 + "," + p1
						+ "," + p2 + "," + p3 + "," + p4 + "," + p5 + ")"
						+ "\r\n");
			} else {
				buff.append("	If $D(" + p4 + ") Do ..%" + part1 + "," + p1
						+ "," + p2 + "," + p3 + "," + p4 + "," + p5 + ") Quit"
						+ "\r\n");
			}
		}

		if (iNumOfArgs >= 4) {
			if (esig) {
				buff.append("	Quit:$D(" + p4 + ") ..%" + part1 + "," + p1
						+ "," + p2 + "," + p3 + "," + p4 + ")" + "\r\n");
			} else {
				buff.append("	If $D(" + p4 + ") Do ..%" + part1 + "," + p1
						+ "," + p2 + "," + p3 + "," + p4 + ") Quit" + "\r\n");
			}
		}

		if (iNumOfArgs >= 3) {
			if (esig) {
				buff.append("	Quit:$D(" + p3 + ") ..%" + part1 + "," + p1
						+ "," + p2 + "," + p3 + ")" + "\r\n");
			} else {
				buff.append("	If $D(" + p3 + ") Do ..%" + part1 + "," + p1
						+ "," + p2 + "," + p3 + ") Quit" + "\r\n");
			}
		}

		if (iNumOfArgs >= 2) {
			if (esig) {
				buff.append("	Quit:$D(" + p2 + ") ..%" + part1 + "," + p1
						+ "," + p2 + ")" + "\r\n");
			} else {
				buff.append("	If $D(" + p2 + ") Do ..%" + part1 + "," + p1
						+ "," + p2 + ") Quit" + "\r\n");
			}
		}

		if (iNumOfArgs >= 1) {
			if (esig) {
				buff.append("	Quit:$D(" + p1 + ") ..%" + part1 + "," + p1
						+ ")" + "\r\n");
			} else {
				buff.append("	If $D(" + p1 + ") Do ..%" + part1 + "," + p1
						+ ") Quit" + "\r\n");
			}
		}

		if (esig) {
			buff.append("	Quit ..%" + part1 + ")" + "\r\n");
		} else {
			buff.append("	Do ..%" + part1 + ") Quit" + "\r\n");
		}

		return buff.toString();
	}

	/**
	 * Returns cache name atached to the java (object) name
	 */
	private String getCacheType(String cPropCl) {
		// check for array type. If array type that return list
		// of objects
		if (cPropCl.startsWith("[[")) {
			return "%ListOfObjects";
		}

		String ccptype = cacheTypes.get(cPropCl);

		if (ccptype == null) {
			ccptype = "%ObjectHandle";
		}

		return ccptype;
	}

}
