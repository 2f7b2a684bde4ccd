/*
 * Minimal holder for one value that may be absent. Presence is just value != null, so of(null) and
 * empty() both report nothing present, and get then returns null instead of throwing.
 */
package ru.pelraro.mrgservice.utils.optional;

/**
 * Holds a value or nothing; of(null) holds nothing.
 */
public final class Optional<T> {
    /**
     * One shared empty instance serves every type parameter; the unchecked cast in empty() works
     * because the instance holds no T.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
