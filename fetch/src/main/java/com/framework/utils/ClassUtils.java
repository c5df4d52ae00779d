package com.framework.utils;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes fields that a class keeps private, for the library classes that this project
 * extends. A field that cannot be found or accessed is logged; a read then returns null and a
 * write changes nothing.
 */
public class ClassUtils {

	private static final Log logger = LogFactory.getLog(ClassUtils.class);

	/**
	 * Reads a field declared by the target's class or, failing that, by one of its superclasses.
	 */
	public static Object readPrivateField(Object target, String fieldName) {
		return read(target, target.getClass(), fieldName);
	}

	/**
	 * Reads a field declared by the target's superclass (or further up), skipping a field of the
	 * same name that the target's own class declares.
	 */
	public static Object readSuperPrivateField(Object target, String fieldName) {
		return read(target, target.getClass().getSuperclass(), fieldName);
	}

	public static void writePrivateField(Object target, String fieldName, Object value) {
		write(target, target.getClass(), fieldName, value);
	}

	public static void writeSuperPrivateField(Object target, String fieldName, Object value) {
		write(target, target.getClass().getSuperclass(), fieldName, value);
	}

	private static Object read(Object target, Class<?> from, String fieldName) {
		Field field = findField(from, fieldName);
		if (field == null)
			return null;
		try {
			return field.get(target);
		} catch (Exception e) {
			logger.error("ClassUtils: cannot read " + fieldName + " of " + target.getClass().getName(), e);
			return null;
		}
	}

	private static void write(Object target, Class<?> from, String fieldName, Object value) {
		Field field = findField(from, fieldName);
		if (field == null)
			return;
		try {
			field.set(target, value);
		} catch (Exception e) {
			logger.error("ClassUtils: cannot write " + fieldName + " of " + target.getClass().getName(), e);
		}
	}

	private static Field findField(Class<?> from, String fieldName) {
		for (Class<?> cls = from; cls != null; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// declared further up, if anywhere
			}
		}
		logger.error("ClassUtils: no field " + fieldName + " in " + from);
		return null;
	}
}
