package de.evtevo.jm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Tools running with objects.
 */
public class ObjectUtil {
    // <editor-fold defaultstate="collapsed" desc=" Constants ">
    private static final Class<ObjectUtil> CL = ObjectUtil.class;
    private static final String CN = CL.getSimpleName();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Constructor ">
    /**
     * Default construtor.
     */
    private ObjectUtil() {
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Methods ">
    /**
     * Tries to cast {@code object} to an instance of {@code clazz}.
     * @param <T> type of an instance created with {@code clazz}
     * @param object instance to cast to a class
     * @param clazz class to cast to
     * @return if present: the cast {@code object} as instance of
     * {@code clazz}, else {@code null}<br><br>
     *
     * <b>ATTENTION</b>: Remark that different treatments of {@code null} are
     * possible. Here {@code null} for {@code object} returns {@code null}
     * like in other cases were an object is not castable to an instance of
     * the indicated class!
     */
    public static <T> T asClassInstance(Object object, Class<T> clazz) {
        // isInstance is false for null, so null input returns null; instances of subclasses of
        // clazz are accepted.
        return !clazz.isInstance(object)
            ? null : clazz.cast(object);
    }

    /**
     * Tries to cast {@code object} to an instance of {@code clazz} in case
     * of {@code object.getClass().equals(clazz)}. Otherwise returns {@code null}.
     * This happens also in case of <i>{@code null instanceof «whatever»}</i>.
     * @param <T> type of an instance created with {@code clazz}
     * @param object instance to cast to a class
     * @param clazz class to cast to
     * @return if present: the cast {@code object} as instance of
     * {@code clazz}, else {@code null}<br><br>
     *
     * <b>ATTENTION</b>: Remark that different treatments of {@code null} are
     * possible. Here {@code null} as {@code object} returns {@code null}
     * like in other cases were an object is not castable to an instance of
     * the indicated class!
     */
    public static <T> T asSameClassInstance(Object object, Class<T> clazz) {
        System.out.println(CN + " . asSameClassIntance(" + object + ", " + clazz + ")");
        // Requires the exact runtime class: a subclass instance returns null here, unlike
        // asClassInstance.
        if (object == null || !clazz.equals(object.getClass())) {
            return null;
        }

        return clazz.cast(object);
    }

    /**
     * Copies a {@code Serializable} <i>deep</i>.
     * @param <T> data type of copied {@code Serializable}
     * @param original to copy
     * @return a <i>deep</i> copy of {@code original} created by serialization
     * and deserialization
     * @throws IOException (if any I/O problem occur)
     * @throws ClassNotFoundException (if a class of a serialized object can't be found)
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copyBySerialization(T original)
    throws IOException, ClassNotFoundException {
        T result = null;
        
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                // The whole object graph must be Serializable, otherwise writeObject throws
                // NotSerializableException, an IOException. Transient fields get their default
                // values in the copy. A null original is written and read back as null.
                oos.writeObject(original);
                // ObjectOutputStream buffers its output; the flush must come before toByteArray,
                // or the copy would be read from an incomplete stream.
                oos.flush();
                try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
                    try (ObjectInputStream ois = new ObjectInputStream(bais)) {
                        // Unchecked cast: no type test happens here.
                        result = (T)ois.readObject();
                    }
                }
            }
        }

        return result;
    }
    // </editor-fold>
} // class ObjectUtil
