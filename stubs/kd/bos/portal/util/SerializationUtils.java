// Stand-in for the host platform: objects to JSON text, as kd.bos.dataentity.serialization writes it.
package kd.bos.portal.util;

public class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object object) {
		return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(object);
	}
}
