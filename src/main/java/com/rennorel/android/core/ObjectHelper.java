/*
 * Two object helpers: an emptiness test that treats null and empty strings, collections and maps
 * alike, and a deep copy made by serializing to an in-memory byte array and reading it back.
 */
package com.rennorel.android.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;

public class ObjectHelper {

    /**
     * null, an empty string, an empty collection or an empty map count as illegal.
     */
    public static boolean isIllegal(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        // Any other object, including a zero number or false, counts as legal.
        return false;
    }

    /**
     * Deep copy through Java serialization; the object and everything it holds must be
     * Serializable. Returns null when the copy fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            // Closing flushes the stream, so the byte array holds the whole object before it is
            // read back.
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            return (T) ois.readObject();
        } catch (Exception e) {
            LogHelper.e("ObjectHelper", "deepCopy failed " + e);
            // Any failure, such as a field that is not Serializable, yields null, the same result
            // as a null input.
            return null;
        }
    }
}
