/*
 * Builds a fixed-size three-element list via Arrays.asList; the raw List return lets create assign
 * it to List<Class<?>>.
 */
package com.privonor.android.mobile;

import java.util.Arrays;
import java.util.List;

abstract class ReflectorLists {
	public static List listOf(final Object e1, final Object e2, final Object e3) {
		return Arrays.asList(e1, e2, e3);
	}
}
