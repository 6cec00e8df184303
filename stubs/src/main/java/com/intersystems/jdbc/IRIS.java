// Stand-in for the IRIS server, for machines where none runs: globals live in memory for the life of the
// process, and a class method is a public static Java method, run by reflection.
package com.intersystems.jdbc;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class IRIS {

    private static final Node GLOBALS = new Node();

    private static final class Node {
        private volatile Object value;
        private final ConcurrentSkipListMap<Object, Node> children = new ConcurrentSkipListMap<>(IRIS::collate);
    }

    /**
     * The connection is ignored, and every instance works on the one static tree, so all callers
     * share the same globals; the real createIRIS works through the connection it is given.
     */
    public static IRIS createIRIS(IRISConnection connection) throws SQLException {
        return new IRIS();
    }

    public final Object getObject(String globalName, Object... subscripts) {
        Node node = find(globalName, subscripts);
        return node == null ? null : node.value;
    }

    public final void set(Object value, String globalName, Object... subscripts) {
        Node node = GLOBALS.children.computeIfAbsent(globalName, key -> new Node());
        for (Object subscript : subscripts) {
            node = node.children.computeIfAbsent(subscript, key -> new Node());
        }
        node.value = value;
    }

    public final int isDefined(String globalName, Object... subscripts) {
        Node node = find(globalName, subscripts);
        if (node == null) {
            return 0;
        }
        return (node.value == null ? 0 : 1) + (node.children.isEmpty() ? 0 : 10);
    }

    public final Object nextSubscript(Boolean reversed, String globalName, Object... subscripts) {
        Node parent = find(globalName, Arrays.copyOf(subscripts, subscripts.length - 1));
        if (parent == null) {
            return "";
        }
        Object cursor = subscripts[subscripts.length - 1];
        Map.Entry<Object, Node> next;
        if ("".equals(cursor)) {
            next = reversed ? parent.children.lastEntry() : parent.children.firstEntry();
        } else {
            next = reversed ? parent.children.lowerEntry(cursor) : parent.children.higherEntry(cursor);
        }
        return next == null ? "" : next.getKey();
    }

    public final Object classMethodObject(String className, String methodName, Object... args) {
        try {
            Method chosen = null;
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == args.length && (chosen == null || exact(method, args))) {
                    chosen = method;
                }
            }
            if (chosen == null) {
                throw new IllegalArgumentException("No public static method " + className + "." + methodName
                        + " with " + args.length + " arguments");
            }
            return chosen.invoke(null, args);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Empty in this stub: nothing is released, and the shared globals outlive the instance.
     */
    public final void close() throws Exception {
    }

    private static Node find(String globalName, Object[] subscripts) {
        Node node = GLOBALS.children.get(globalName);
        for (int i = 0; node != null && i < subscripts.length; i++) {
            node = node.children.get(subscripts[i]);
        }
        return node;
    }

    private static boolean exact(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static int collate(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (a instanceof Number || b instanceof Number) {
            return a instanceof Number ? -1 : 1;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
