/*
 * Joins a collection into one string, turning each element into text through a converter;
 * ToStringConverter calls toString, so its elements must be non-null.
 */
package ru.weltelor.android.utils.library;

import java.util.Collection;

public final class CollectionUtils {
    public static interface Converter<T> {
        String convert(T value);
    }

    public static final class ToStringConverter<T> implements Converter<T> {
        @Override
        public final String convert(T value) {
            return value.toString();
        }
    }

    /**
     * The delimiter goes before every element except the first, so [1, 2, 3] with ", " gives "1,
     * 2, 3". An empty collection gives "".
     */
    public static <T> String join(Collection<T> chunks, Converter<T> converter, String delimiter) {
        StringBuilder b = new StringBuilder();
        boolean first = true;

        for (T chunk : chunks) {
            if (!first) {
                b.append(delimiter);
            } else {
                first = false;
            }

            b.append(converter.convert(chunk));
        }

        return b.toString();
    }
}
