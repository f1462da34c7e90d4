/*
 * Builds proxy subclasses with javassist and caches one constructor per proxy type. Every proxy
 * gets the shared DELEGATOR handler, which finds the owning connection and the wrapped object,
 * refuses calls on a closed connection, invokes, wraps the statements a connection returns and
 * screens each SQLException before rethrowing it.
 */
package com.synerel.venus.caelus.pool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.Proxy;

/**
 * Makes the concrete classes of the abstract proxies at run time: each abstract method delegates to
 * the wrapped JDBC object, and a SQLException it throws passes the connection's check first. The
 * classes are named after their proxy, e.g. ProxyConnection_$$_jvst..., in this package.
 */
final class ProxyFactory {
    private static final ConcurrentMap<Class<?>, Constructor<?>> PROXY_CONSTRUCTORS = new ConcurrentHashMap<>();

    /**
     * Any proxy that is not a ProxyConnection is taken to be a ProxyStatement, whose connection
     * and delegate it reads.
     */
    private static final MethodHandler DELEGATOR = new MethodHandler() {
        @Override
        public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
            ProxyConnection connection;
            Object delegate;
            if (self instanceof ProxyConnection) {
                connection = (ProxyConnection) self;
                // Only connection proxies check the closed flag; statement calls go straight to
                // their delegate.
                if (connection.isClosed()) {
                    throw new SQLException("Connection is closed");
                }
                delegate = connection.delegate;
            } else {
                connection = ((ProxyStatement) self).connection;
                delegate = ((ProxyStatement) self).delegate;
            }
            try {
                // Calls the wrapped JDBC object reflectively with the caller's arguments.
                Object result = method.invoke(delegate, args);
                // statements made by the connection are handed out as proxies too
                return self == connection && result instanceof Statement ? connection.trackStatement((Statement) result) : result;
            } catch (InvocationTargetException e) {
                // The driver's exception is unwrapped so callers see it as thrown; a SQLException
                // first passes checkException, which may mark the connection broken.
                throw e.getCause() instanceof SQLException ? connection.checkException((SQLException) e.getCause()) : e.getCause();
            }
        }
    };

    private ProxyFactory() {
    }

    static <T> T newProxy(Class<T> type, Class<?>[] parameterTypes, Object... args) {
        try {
            // The parameter types of the first request for each type decide its cached
            // constructor.
            Object proxy = PROXY_CONSTRUCTORS.computeIfAbsent(type, new Function<Class<?>, Constructor<?>>() {
                @Override
                public Constructor<?> apply(Class<?> t) {
                    return createConstructor(t, parameterTypes);
                }
            }).newInstance(args);
            ((Proxy) proxy).setHandler(DELEGATOR);
            return type.cast(proxy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create proxy of " + type.getName(), e);
        }
    }

    /**
     * Made once for each proxy type, so borrowing and making statements only instantiate.
     */
    private static Constructor<?> createConstructor(Class<?> type, Class<?>[] parameterTypes) {
        javassist.util.proxy.ProxyFactory factory = new javassist.util.proxy.ProxyFactory();
        factory.setSuperclass(type);
        factory.setFilter(new MethodFilter() {
            @Override
            public boolean isHandled(Method method) {
                // Only abstract methods reach the handler; concrete ones such as close and
                // isClosed run as written.
                return Modifier.isAbstract(method.getModifiers());
            }
        });
        try {
            Constructor<?> constructor = factory.createClass().getDeclaredConstructor(parameterTypes);
            // Lets newProxy call the constructor whatever its access.
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot create proxy of " + type.getName(), e);
        }
    }
}
