// Stand-in for the host platform: tests on arrays.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean contains(int[] array, int value) {
		if (array != null) {
			for (int item : array) {
				if (item == value) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean contains(Object[] array, Object value) {
		return array != null && Arrays.asList(array).contains(value);
	}
}
