package com.synerel.venus.caelus.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PropertyElf {

  private PropertyElf() {
  }

  /**
   * Copies every bean property that from can get and to can set with the same type; only the
   * setters of to decide which getters of from are called.
   */
  public static void copyProperties(Object from, Object to) {
    try {
      Map<String, Method> getters = new HashMap<>();
      for (PropertyDescriptor pd : Introspector.getBeanInfo(from.getClass()).getPropertyDescriptors()) {
        // A property with no getter maps to null, and the check below skips it.
        getters.put(pd.getName(), pd.getReadMethod());
      }
      for (PropertyDescriptor pd : Introspector.getBeanInfo(to.getClass()).getPropertyDescriptors()) {
        Method getter = getters.get(pd.getName());
        Method setter = pd.getWriteMethod();
        // The setter's parameter type must accept the getter's result. An Integer getter fits a
        // Number setter, but an int getter does not fit an Integer setter, because a primitive
        // class is never assignable to its wrapper.
        if (getter != null && setter != null && setter.getParameterTypes()[0].isAssignableFrom(getter.getReturnType())) {
          setter.invoke(to, getter.invoke(from));
        }
      }
    } catch (IntrospectionException | ReflectiveOperationException e) {
      throw new RuntimeException("Failed to copy properties: " + e.getMessage(), e);
    }
  }

  /**
   * Copies the fields declared on clazz and its superclasses; final fields are skipped, and a list
   * is copied into a new one so that the two objects never share it.
   */
  public static void copyState(Object from, Object to, Class<?> clazz) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (!Modifier.isFinal(field.getModifiers())) {
          field.setAccessible(true);
          try {
            Object value = field.get(from);
            // Only a List gets a copy; maps, arrays and other mutable values stay shared between
            // the two objects.
            field.set(to, value instanceof List ? new ArrayList<>((List<?>) value) : value);
          } catch (Exception e) {
            throw new RuntimeException("Failed to copy " + c.getName() + " state: " + e.getMessage(), e);
          }
        }
      }
    }
  }

  /**
   * Sets each property on the target through its setter, converting text to the setter's number
   * or boolean type, e.g. "port" = "3306" calls setPort(3306).
   */
  public static void setTargetFromProperties(Object target, Properties properties) {
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      String name = entry.getKey().toString();
      // For example, "maximumPoolSize" gives setMaximumPoolSize. An empty key throws
      // StringIndexOutOfBoundsException at charAt(0).
      String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      Method setter = null;
      for (Method method : target.getClass().getMethods()) {
        // The first one-argument method with that name wins, whatever its parameter type;
        // overloads are not compared.
        if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
          setter = method;
          break;
        }
      }
      if (setter == null) {
        throw new IllegalArgumentException("Property " + name + " does not exist on " + target.getClass().getName());
      }
      Class<?> type = setter.getParameterTypes()[0];
      // Types other than the number and boolean types get the raw value unchanged. Badly formed
      // number text throws NumberFormatException before any setter is called.
      String text = entry.getValue().toString();
      Object value = entry.getValue();
      if (type == int.class || type == Integer.class) {
        value = Integer.valueOf(text);
      } else if (type == long.class || type == Long.class) {
        value = Long.valueOf(text);
      } else if (type == boolean.class || type == Boolean.class) {
        // Any text other than "true", ignoring case, gives false rather than an error.
        value = Boolean.valueOf(text);
      }
      try {
        setter.invoke(target, value);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Failed to set property " + name + " on " + target.getClass().getName(), e);
      }
    }
  }
}
