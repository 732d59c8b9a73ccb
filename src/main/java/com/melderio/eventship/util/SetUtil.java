/*
 * Null-safe Set helpers: a null set counts as empty with size 0, and a null set or element makes
 * setContains false.
 */
package com.melderio.eventship.util;

import java.util.Set;

public class SetUtil {

	public static <E> boolean isSetEmpty(Set<E> set) {
		return set == null || set.isEmpty();
	}

	public static <E> boolean setContains(Set<E> set, Object elem) {
		return isSetEmpty(set) || elem == null ? false : set.contains(elem);
	}

	public static <E> int getSetSize(Set<E> set) {
		return set == null ? 0 : set.size();
	}

}
