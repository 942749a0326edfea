package com.sydeto.persistence.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * Deep copy through Java serialization in memory. The copy's classes are resolved through the
 * given class loader, so a tool gets objects of its own classes back.
 */
public final class FastDeepCopy {

    private FastDeepCopy() {
    }

    public static Object deepCopy(Object object, ClassLoader classLoader) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ClassLoaderObjectInputStream(classLoader,
                    new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), e);
        }
    }
}
