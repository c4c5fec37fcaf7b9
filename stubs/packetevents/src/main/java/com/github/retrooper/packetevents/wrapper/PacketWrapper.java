// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Unlike the library's wrapper, which reads and writes packet bytes, this one encodes nothing and
 * only prints its fields.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    /** Kind (class name without "WrapperPlayServer"), then each field of the concrete class as name=value. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName().replaceFirst("^WrapperPlayServer", ""));
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String shown = value instanceof int[] ints ? Arrays.toString(ints)
                : value instanceof Object[] objects ? Arrays.toString(objects)
                : String.valueOf(value);
            text.append(' ').append(field.getName()).append('=').append(shown);
        }
        return text.toString();
    }
}
