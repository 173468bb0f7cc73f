/*
 * Converts message bodies to and from bytes with standard Java serialization. Both failure paths
 * are rethrown as unchecked IllegalArgumentException.
 */
package com.quanovio.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of message bodies: senders build a body with serialize, consumers get it back
 * with deserialize.
 */
public class SerializeUtils {

    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // toByteArray is called only after try-with-resources has closed and flushed the stream.
        // Reading earlier would give truncated bytes.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            // An object that is not Serializable reaches this handler as NotSerializableException.
            throw new IllegalArgumentException("序列化失败！", e);
        }
        return bos.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The result is whatever class the stream names, so that class must be on the
            // classpath. Otherwise ClassNotFoundException ends up as IllegalArgumentException,
            // which MqMessageListener turns into a redelivery.
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("反序列化失败！", e);
        }
    }
}
