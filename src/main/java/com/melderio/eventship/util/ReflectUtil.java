package com.melderio.eventship.util;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static reflection helpers. The private constructor keeps the class from being instantiated.
 */
public class ReflectUtil {

	private ReflectUtil() {
		// prevent instantiation by default constructor
	}

	/**
	 * check if clazz is String type
	 *  @param clazz
	 *  @return
	 */
	public static boolean isStringType(Class<?> clazz) {
		return clazz == String.class;
	}

	/**
	 * check if clazz is int or Integer
	 * @param clazz
	 * @return
	 */
	public static boolean isIntType(Class<?> clazz) {
		// These checks accept both the primitive and the boxed class.
		return clazz == int.class || clazz == Integer.class;
	}

	/**
	 * check if clazz is long Type
	 * @param clazz
	 * @return
	 */
	public static boolean isLongType(Class<?>  clazz) {
		return clazz == long.class || clazz == Long.class;
	}

	/**
	 * check if clazz is short Type
	 * @param clazz
	 * @return
	 */
	public static boolean isShortType(Class<?> clazz) {
		return clazz == short.class || clazz == Short.class;
	}

	/**
	 *  check if clazz is float Type
	 * @param clazz
	 * @return
	 */
	public static boolean isFloatType(Class<?>  clazz) {
		return clazz == float.class || clazz == Float.class;
	}

	/**
	 * check if clazz is double Type
	 * @param clazz
	 * @return
	 */
	public static boolean isDoubleType(Class<?>  clazz) {
		return clazz == double.class || clazz == Double.class;
	}

	/**
	 * reflect a type object for field value.
	 * @param reflectedObject
	 * @param fieldName
	 * @return the field value of the reflectedObject<br/>
	 * 1.null if reflectedObject is null or fieldName is empty.<br/>
	 * 2.the object value of the field.
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static Object getFieldValue(Object reflectedObject, String fieldName)
			throws SecurityException, NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {
		// Returns null without reflecting when the object is null or the name is null or empty. A
		// field missing from the object's own class throws NoSuchFieldException.
		Object value = null;
		if (reflectedObject != null && !TextUtils.isEmpty(fieldName)) {
			// get field with fieldName, only fields declared by the object's
			// own class are found
			Field field = reflectedObject.getClass().getDeclaredField(fieldName);
			if (field != null) {
				// Needed so that private and protected fields can be read.
				field.setAccessible(true);
				value = field.get(reflectedObject);
			}
		}
		return value;
	}

	/**
	 * reflect a method of object.<br/>
	 *
	 * @param reflectedObject
	 *            the reflected object,whose class will be used to get the
	 *            method.
	 * @param methodName
	 * @param parameterValues
	 *            the arguments to be passed into the method,can be null or
	 *            empty array if no arguments need to passed.
	 * @return the result returned by the method invoked.<br/>
	 * 1.null if reflectedObject is null or methodName is empty.<br/>
	 * 2.the object result value returned by the method invoked,null is
	 * architectural in some methods.
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethod(Object reflectedObject,
			String methodName, Object[] parameterValues) throws SecurityException,
			IllegalAccessException, IllegalArgumentException,
			NoSuchMethodException, InvocationTargetException {
		// Null parameterValues looks up a no-argument method. Otherwise each parameter type is the
		// argument's runtime class, so the declared parameter types must be exactly those classes.
		// A null argument leaves its type slot null.
		Object result = null;
		if (reflectedObject != null && !TextUtils.isEmpty(methodName)) {
			Class<?>[] parameterTypes = null;
			if (parameterValues != null) {
				int length = parameterValues.length;
				parameterTypes = new Class<?>[length];
				for (int i = 0; i < length; i++) {
					if (parameterValues[i] != null) {
						parameterTypes[i] = parameterValues[i].getClass();
					}
				}
			}
			// there is potential invoking pitfall:you can only invoke the
			// the belonged methods
			Method method = reflectedObject.getClass().getDeclaredMethod(methodName,
					parameterTypes);
			if (method != null) {
				// Private methods can be invoked too. An exception thrown by the target arrives
				// wrapped in InvocationTargetException.
				method.setAccessible(true);
				result = method.invoke(reflectedObject, parameterValues);
			}
		}
		return result;
	}

}
