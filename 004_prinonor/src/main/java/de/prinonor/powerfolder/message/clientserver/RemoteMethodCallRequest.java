package de.prinonor.powerfolder.message.clientserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Calls a method of a service that the receiving node offers. The arguments are serialized when
 * the request is built and read again by the receiver, with the receiver's classes.
 */
public class RemoteMethodCallRequest extends Request {

    private static final long serialVersionUID = 100L;

    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
        "boolean", boolean.class, "byte", byte.class, "char", char.class,
        "short", short.class, "int", int.class, "long", long.class,
        "float", float.class, "double", double.class);

    private final String serviceId;
    private final String methodName;
    private final String[] argsTypes;
    private final byte[] args;

    /**
     * @param serviceId
     *            the id the service is registered under
     * @param method
     *            the method of the service to call
     * @param args
     *            the arguments, each serializable
     * @throws IOException
     *             if an argument cannot be serialized
     */
    public RemoteMethodCallRequest(String serviceId, Method method,
        Object[] args) throws IOException
    {
        this.serviceId = serviceId;
        this.methodName = method.getName();
        Class<?>[] types = method.getParameterTypes();
        this.argsTypes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            argsTypes[i] = types[i].getName();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(args != null ? args : new Object[0]);
        }
        this.args = bytes.toByteArray();
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * @return the class names of the method's parameter types
     */
    public String[] getArgsTypes() {
        return argsTypes.clone();
    }

    /**
     * @return the arguments of the call, read from their serialized form
     */
    public Object[] getArgs() throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(
            new ByteArrayInputStream(args)))
        {
            return (Object[]) in.readObject();
        }
    }

    /**
     * @param service
     *            the service the call goes to
     * @return the public method of the service that the call names
     */
    public Method getMethod(Object service) throws NoSuchMethodException,
        ClassNotFoundException
    {
        ClassLoader loader = service.getClass().getClassLoader();
        Class<?>[] types = new Class<?>[argsTypes.length];
        for (int i = 0; i < argsTypes.length; i++) {
            Class<?> primitive = PRIMITIVES.get(argsTypes[i]);
            types[i] = primitive != null ? primitive : Class.forName(
                argsTypes[i], false, loader);
        }
        // Prefer the service interface: an implementing class need not be public.
        for (Class<?> intf : service.getClass().getInterfaces()) {
            try {
                return intf.getMethod(methodName, types);
            } catch (NoSuchMethodException e) {
                // Try the next one
            }
        }
        return service.getClass().getMethod(methodName, types);
    }

    @Override
    public String toString() {
        return "RemoteMethodCallRequest " + getRequestId() + ": " + serviceId
            + "." + methodName;
    }
}
