/*
 * Sends a RemoteMethodCallRequest through Java serialization and back, finds the method on a
 * service object, calls it and sends the answer back the same way. Further checks: the method must
 * belong to the named interface, and an argument that cannot be serialized fails when the request
 * is constructed.
 */
package de.prinonor.powerfolder.message.clientserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class RemoteMethodCallRequestTest {

    public interface Greeter {
        String greet(String name, int times);
    }

    // Not public: a call must still find the method through the service interface.
    private static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name, int times) {
            return name.repeat(times);
        }
    }

    /**
     * A full serialization round trip through a byte array, so the object checked is a new
     * instance read back from bytes.
     */
    @SuppressWarnings("unchecked")
    private static <T> T overTheWire(T message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        try (ObjectInputStream in = new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())))
        {
            return (T) in.readObject();
        }
    }

    @Test
    void callArrivesAndIsAnsweredUnderItsId() throws Exception {
        Method greet = Greeter.class.getMethod("greet", String.class, int.class);
        RemoteMethodCallRequest sent = new RemoteMethodCallRequest(
            Greeter.class.getName(), greet, new Object[]{"ab", 2});

        RemoteMethodCallRequest received = overTheWire(sent);
        Object service = new GreeterImpl();
        // "ab" repeated 2 times gives "abab", which must come back in the response together with
        // the id of the original request.
        Object result = received.getMethod(service).invoke(service,
            received.getArgs());

        RemoteMethodCallResponse answer = overTheWire(
            new RemoteMethodCallResponse(received, result));
        assertEquals("abab", answer.getResult());
        assertEquals(sent.getRequestId(), answer.getRequestId());
    }

    @Test
    void unknownMethodIsNotFound() throws Exception {
        // CharSequence.length is not a method of Greeter, so looking it up on the service fails
        // with NoSuchMethodException.
        Method length = CharSequence.class.getMethod("length");
        RemoteMethodCallRequest request = new RemoteMethodCallRequest(
            Greeter.class.getName(), length, null);
        assertThrows(NoSuchMethodException.class,
            () -> request.getMethod(new GreeterImpl()));
    }

    @Test
    void argumentThatCannotGoOverTheWireFailsAtTheCaller() throws Exception {
        Method greet = Greeter.class.getMethod("greet", String.class, int.class);
        // The constructor already fails with NotSerializableException on a plain Object argument,
        // so the error shows up at the caller, before anything is sent.
        assertThrows(NotSerializableException.class,
            () -> new RemoteMethodCallRequest(Greeter.class.getName(), greet,
                new Object[]{new Object(), 1}));
    }
}
