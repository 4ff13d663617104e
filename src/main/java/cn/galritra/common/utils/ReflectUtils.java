/*
 * Looks up fields and methods by reflection and invokes methods without letting exceptions escape.
 * invokeSafely resolves a class by name or takes an object, finds the method through findMethod,
 * makes it accessible and invokes it. On any failure it logs and returns null, so a null result
 * can mean failure, a null return value or a void method. Public fields are cached per class in a
 * static map. parseParameter pairs each parameter type of a method or constructor with that
 * parameter's annotations.
 */
package cn.galritra.common.utils;

import cn.galritra.common.log.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * @apiNote 反射工具类
 */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * Filled on the first lookup for each class and never cleared in this class.
     */
    private static final Map<Class, Field[]> sFieldsCache = new LinkedHashMap<>();

    /**
     * Returns the public fields, inherited ones included, as Class.getFields reports them. Later
     * calls return the same cached array instance, so a caller that changes it also changes what
     * other callers get.
     */
    public static Field[] getFieldsFast(Class<?> clazz) {
        Field[] fields = sFieldsCache.get(Objects.requireNonNull(clazz));
        if (fields != null) {
            return fields;
        }
        fields = clazz.getFields();
        sFieldsCache.put(clazz, fields);
        return fields;
    }

    /**
     * Finds only fields declared by the class itself, of any visibility, and returns null when
     * there is none. A null class or name throws NullPointerException.
     */
    public static Field getDeclaredFieldSafe(Class<?> clazz, String fieldName) {
        try {
            return Objects.requireNonNull(clazz)
                    .getDeclaredField(Objects.requireNonNull(fieldName));
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Finds public fields only, inherited ones included, and returns null when there is none.
     */
    public static Field getFieldSafe(Class<?> clazz, String fieldName) {
        try {
            return Objects.requireNonNull(clazz).getField(fieldName);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * 安全反射调用
     *
     * @param target     target的类名。如：java.lang.String
     * @param methodName target对象的方法。如：：valueOf
     * @param args       目标方法的参数列表
     * @return 目标方法返回的结果
     */
    public static Object invokeSafely(String target, String methodName, Class<?>[] parameter,
                                      Object... args) {
        // Declared as a raw Class, so the call below picks the Object overload. findMethod then
        // uses getMethod and the Class object becomes the receiver, so this name-based form works
        // for public static methods; instance methods fail inside invoke and are logged.
        Class clazz = null;
        Object result = null;
        try {
            clazz = Class.forName(Objects.requireNonNull(target));
        } catch (ClassNotFoundException e) {
            Logger.e("Class %s not found, %s", target, e);
        }
        if (clazz != null) {
            result = invokeSafely(clazz, methodName, parameter, args);
        }
        return result;
    }

    public static Object invokeSafely(Object target, String methodName, Class<?>[] parameter,
                                      Object... args) {
        try {
            Method method = findMethod(Objects.requireNonNull(target), methodName, parameter);
            if (method != null) {
                // Needed so that private methods found by getDeclaredMethod can be called.
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                // An exception thrown by the target method arrives wrapped in
                // InvocationTargetException. It is caught and logged the same way as a failed
                // lookup.
                return method.invoke(target, args);
            }
        } catch (Exception e) {
            Logger.e("Failed to invoke %s on %s, with parameters %s - %s, error: %s",
                    methodName, new Object[]{target, args, args, e});
        }
        return null;
    }

    public static List<ParameterInfo> parseParameter(Method method) {
        return parseParameter(method.getParameterTypes(), method.getParameterAnnotations());
    }

    public static List<ParameterInfo> parseParameter(Constructor<?> constructor) {
        return parseParameter(constructor.getParameterTypes(), constructor.getParameterAnnotations());
    }

    /**
     * Has two lookup modes. For a Class argument it uses getMethod, which finds public methods
     * including inherited ones. For an instance it uses getDeclaredMethod, climbing from the
     * runtime class up to but not including Object. That finds a method of any visibility in the
     * nearest class that declares it, but never a method declared only by Object. Each miss on the
     * way up is logged.
     */
    private static Method findMethod(Object instance, String methodName, Class<?>[] parameter) {
        if (instance instanceof Class) {
            Class<?> clazz = (Class<?>) instance;
            try {
                return clazz.getMethod(methodName, parameter);
            } catch (Exception e) {
                Logger.e("findMethod failed, %s", e.getCause(), e);
                e.printStackTrace();
            }
            return null;
        }
        Class<?> clazz = instance.getClass();
        while (clazz != null && clazz != Object.class) {
            try {
                return clazz.getDeclaredMethod(methodName, parameter);
            } catch (Exception e) {
                Logger.e("Failed to get method %s with parameters %s on %s, error: %s",
                        methodName, new Object[]{parameter, instance, e});
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    private static List<ParameterInfo> parseParameter(
            Class<?>[] parameterTypes, Annotation[][] parameterAnnotations) {
        List<ParameterInfo> parameterList = new ArrayList<>();
        // Keeps declaration order. A method with no parameters gives an empty list.
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterList.add(new ParameterInfo(parameterTypes[i], parameterAnnotations[i]));
        }
        return parameterList;
    }

    /**
     * Holds one parameter's type and the annotations array that reflection reported for it, which
     * is empty when the parameter has no annotations.
     */
    public static class ParameterInfo {
        private final Class<?> type;
        private final Annotation[] annotations;

        ParameterInfo(Class<?> type, Annotation[] annotations) {
            this.type = type;
            this.annotations = annotations;
        }

        public Class<?> getType() {
            return type;
        }

        public Annotation[] getAnnotations() {
            return annotations;
        }
    }
}
