package com.sun.server.util;

/**
  * This class contains various methods for working with JavaBeans
  * classes. In particular, it is possible to set JavaBean properties based
  * on Properties.
  */

public class BeansUtil
{
  /**
   * Splits the value on commas and converts each token to the component type. Returns a
   * one-element argument array for Method.invoke. Empty tokens are skipped, so "1,,2" gives two
   * elements. Tokens are not trimmed, so "1, 2" fails for int. Other component types leave
   * params[0] null.
   */
  private static Object[] processArray(Class t, String value)
  {
    Object params[] = new Object[1];

    t = t.getComponentType();

    java.util.StringTokenizer st =
	new java.util.StringTokenizer(value, ",");

    int numElements = st.countTokens();

    if (t.getName().equals("java.lang.Integer")) {
      Integer pints[] = new Integer[numElements];
      for (int i = 0; i < numElements; i++) {
	pints[i] =
	    new Integer(st.nextToken());
      }
      params[0] = pints;
      return params;
    }

    if (t.equals(Integer.TYPE)) {
      int pints[] = new int[numElements];
      for (int i = 0; i < numElements; i++) {
	pints[i] =
	    new Integer(st.nextToken()).intValue();
      }
      params[0] = pints;
      return params;
    }

    if (t.getName().equals("java.lang.Boolean")) {
      Boolean pints[] = new Boolean[numElements];
      for (int i = 0; i < numElements; i++) {
	pints[i] =
	    new Boolean(st.nextToken());
      }
      params[0] = pints;
      return params;
    }

    if (t.equals(Boolean.TYPE)) {
      boolean pints[] = new boolean[numElements];
      for (int i = 0; i < numElements; i++) {
	pints[i] =
	    new Boolean(st.nextToken()).booleanValue();
      }
      params[0] = pints;
      return params;
    }

    if (t.getName().equals("java.lang.String")) {
      String pints[] = new String[numElements];
      for (int i = 0; i < numElements; i++) {
	pints[i] = 
	    new String(st.nextToken());
      }
      params[0] = pints;
      return params;
    }

    return params;
  }

  public static void setProperties(Object o,
				   java.util.Properties props)
    throws IllegalArgumentException, IllegalAccessException,
	java.lang.reflect.InvocationTargetException, NumberFormatException,
	java.beans.IntrospectionException
  {
    setProperties(o, props, null);
  }

  /**
   * Find all exported JavaBean properties for an object,
   * and set the values from the specified properties object.
   * <p>
   * This method works by calculating the property names, and then
   * setting the corresponding value from the provided properties object.
   * So a property named "foo" is set from the property "foo", or
   * "pref.foo" when a prefix is given.
   */

  public static void setProperties(Object o,
				   java.util.Properties props,
				   String pref)
    throws IllegalArgumentException, IllegalAccessException,
	java.lang.reflect.InvocationTargetException, NumberFormatException,
	java.beans.IntrospectionException
  {
    // Introspection includes inherited properties. Read-only ones such as "class" are skipped
    // later for having no write method.
    java.beans.BeanInfo bi = java.beans.Introspector.getBeanInfo(o.getClass());
    java.beans.PropertyDescriptor p[] = bi.getPropertyDescriptors();
    for (int i = 0; i < p.length; i++) {
      setProperty(o, p[i], props, pref);
    }
  }

  private static void setProperty(Object instance,
				 java.beans.PropertyDescriptor p,
				 java.util.Properties props,
				 String prefix)
    throws IllegalArgumentException, IllegalAccessException,
       java.lang.reflect.InvocationTargetException, NumberFormatException
  {
    // E.g. prefix "server" and property "port" read the key "server.port".
    String name =
      (prefix == null) ? p.getName()	// Calculate property name
	: (prefix + "." + p.getName());

    String value = props.getProperty(name);	// Find property value.
    if (value == null) {
      return;		// Not defined. Ignore this JavaBeans property.
    }

    Class t = p.getPropertyType();

    java.lang.reflect.Method m = p.getWriteMethod();

    // Read-only properties and non-public setters are skipped silently.
    if (m == null || !java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
      return;
    }

    // Handle array case:

    if (t.isArray()) {
      Object[] params = processArray(t, value);
      m.invoke(instance, params);
      return;
    }

    Object[] params = new Object[1];

    // Text that does not parse as the number type throws NumberFormatException and stops the
    // remaining properties. For Boolean, anything but "true" in any case gives false.
    if (t.getName().equals("java.lang.Integer") || t.equals(Integer.TYPE)) {
      params[0] = new Integer(value);
    }
    else
    if (t.getName().equals("java.lang.Short") || t.equals(Short.TYPE)) {
      params[0] = new Short(value);
    }
    else
    if (t.getName().equals("java.lang.Long") || t.equals(Long.TYPE)) {
      params[0] = new Long(value);
    }
    else
    if (t.getName().equals("java.lang.Byte") || t.equals(Byte.TYPE)) {
      params[0] = new Byte(value);
    }
    else
    if (t.getName().equals("java.lang.String")) {
      params[0] = value;
    }
    else
    if (t.getName().equals("java.lang.Boolean") || t.equals(Boolean.TYPE)) {
      params[0] = new Boolean(value);
    }
    else
    if (t.getName().equals("java.lang.Double") || t.equals(Double.TYPE)) {
      params[0] = new Double(value);
    }
    else
    if (t.getName().equals("java.lang.Float") || t.equals(Float.TYPE)) {
      params[0] = new Float(value);
    }
    else {
      // Unsupported types, such as char or other objects, are left unset without error.
      return;
    }

    m.invoke(instance, params);
  }
}
