/*
 * Looks up declared methods, forcing them accessible, and invokes them while turning failures into
 * logged errors and fallback values.
 */
package app.common;

import java.lang.reflect.Method;

public class ReflectUtils {

    public static Object invokeMethod(Method method, Object obj, Object defaultValue, Object...args) {
        Object result = defaultValue;
        if (method != null) {
            try {
                Object ret = method.invoke(obj, args);
                // A null return, as from a void method, keeps defaultValue; any exception,
                // including one thrown by the target, also yields defaultValue.
                if (ret != null) {
                    result = ret;
                }
                PtLog.debugIfEnabled("ReflectUtils", "callMethod:" + method.getName() + " ret=" + ret);
            } catch (Exception e) {
                PtLog.logError("ReflectUtils", "callMethod exception: " + e);
            }
        }
        return result;
    }

    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            // getDeclaredMethod sees only methods declared on clazz itself, not inherited ones;
            // null is returned when none matches.
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
            if (method != null) {
                method.setAccessible(true);
            }
        } catch (NoSuchMethodException e) {
            PtLog.logError("ReflectUtils", "getMethod methodName: " + methodName + ", exception: " + e);
        }
        return method;
    }
}
