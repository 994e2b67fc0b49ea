/*
 * Invokes a method by name through reflection, including private or hidden ones declared in a
 * superclass. Callers pass each argument paired with the parameter type used for the lookup.
 * Reflection failures and checked exceptions from the target are wrapped in RuntimeException.
 */
package com.dortarix.staging.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelpers {

    /**
     * Calls a (possibly hidden) method on the instance. Reflection failures are thrown as
     * RuntimeException, an exception of the called method is passed on.
     */
    @SuppressWarnings("unchecked")
    public static <R> R callInstanceMethod(Object instance, String methodName, ClassParameter<?>... classParameters) {
        // Types and values are split into parallel arrays, so index i of each belongs to the same
        // argument.
        Class<?>[] types = new Class[classParameters.length];
        Object[] values = new Object[classParameters.length];
        for (int i = 0; i < classParameters.length; i++) {
            types[i] = classParameters[i].clazz;
            values[i] = classParameters[i].value;
        }
        try {
            Method method = findMethod(instance.getClass(), methodName, types);
            // Without this, private or otherwise inaccessible methods would throw
            // IllegalAccessException on invoke.
            method.setAccessible(true);
            return (R) method.invoke(instance, values);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions from the called method are rethrown as they are, so callers see
            // the original type.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] types) throws NoSuchMethodException {
        // getDeclaredMethod only sees one class, so each superclass is tried in turn up to Object.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(methodName, types);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    /**
     * The declared class, not value.getClass(), is used for the lookup, so null values and
     * parameters typed as a supertype or interface still match.
     */
    public static class ClassParameter<V> {
        public final Class<? extends V> clazz;
        public final V value;

        public ClassParameter(Class<? extends V> clazz, V value) {
            this.clazz = clazz;
            this.value = value;
        }

        public static <V> ClassParameter<V> from(Class<? extends V> clazz, V value) {
            return new ClassParameter<>(clazz, value);
        }
    }
}
