// Stand-in for the host platform: calls a business service by name, in process: the method of that name and
// argument count on a new kd.<cloud>.<app>.mservice.<service>Impl.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl";
		try {
			Object service = Class.forName(className).getDeclaredConstructor().newInstance();
			for (Method method : service.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
					return method.invoke(service, paras);
				}
			}
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no service " + className + ": " + e, e);
		}
		throw new IllegalStateException("no method " + methodName + " in service " + className);
	}
}
