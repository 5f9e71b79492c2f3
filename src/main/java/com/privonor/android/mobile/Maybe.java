package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;

/**
 * A value type that represents a nullable value as a single type. It provides a closed
 * null alternative and should be used as such, rather than being mixed together with regular
 * nullables.
 *
 * This class provides a set of methods for working with possibly absent values safely and for
 * converting them into alternative type representations, namely {@link java.util.Optional},
 * {@link Either} and {@link java.util.stream.Stream}.
 *
 * <p>{@link Maybe} has two states that could be described as "some" and "none". The "none" state
 * is a single shared instance.
 *
 * @param <T> The type of the value contained within.
 */
public final class Maybe<T> {
    /**
     * A value that may be extracted from this. This usually holds a value that is
     * an instance of {@link T}.
     */
    @NonNull
    private final Object value;

    /**
     * Establishes whether this currently contains some value.
     * @return <code>true</code> if there is a value, <code>false</code> otherwise.
     */
    @Contract(pure = true)
    public boolean isSome() {
        return !isNone();
    }

    /**
     * Establishes whether there is no value.
     * @return <code>true</code> if there is no value, <code>false</code> otherwise.
     */
    @Contract(pure = true)
    public boolean isNone() {
        // none is the one shared instance. Every some wraps a caller's non-null value, never the
        // private sentinel, so identity tells the two states apart.
        return this == NoneInstanceHolder.INSTANCE; // Referential equality.
    }

    /**
     * Establishes whether the inner value has something inside with the passed predicate.
     * @param predicate - A predicate that will be tested if there is some value in this.
     * @return <code>true</code> if the predicate passed, <code>false</code> otherwise.
     */
    @Contract(pure = true)
    public boolean contains(@NonNull Predicate<? super T> predicate) {
        // The predicate is called only for some. none always gives false.
        return isSome() && predicate.test(get());
    }

    /**
     * Obtains the value contained within this.
     *
     * <b>Attention!</b> This should not be used whenever possible and a more deterministic
     * variant should be used instead, namely {@link #orElse(Object)},
     * {@link #orElseGet(Supplier)}, {@link #fold(Function, Supplier)} and
     * {@link #voidFold(Consumer, Runnable)}. Adhering to this will eliminate the possibility
     * of this throwing an exception and contribute to general source code quality.
     *
     * @return If there is some value, returns the value contained within.
     * @throws IllegalStateException Thrown if there is no value contained within.
     */
    @NonNull
    @Contract(pure = true)
    @SuppressWarnings("unchecked")
    public T get() {
        // Reached only through the singleton check above. Any some holds a value of type T.
        if (isNone()) throw new IllegalStateException("Maybe.get(): value is none");
        else return (T)this.value;
    }

    /**
     * Obtains the contained value of this if there is any contained one; otherwise, returns
     * the other value.
     *
     * @param other - The alternative value to return if there is no contained value.
     * @return If there is some value, return it; otherwise, return the other value.
     */
    @Contract(pure = true)
    public T orElse(@Nullable T other) {
        // other may be null, so this can return null for none.
        return isSome() ? get() : other;
    }

    /**
     * Obtains the contained value of this if there is any contained one; otherwise, returns
     * the other value.
     *
     * @param otherFactory - The factory that constructs the alternative value to return if
     * there is no contained value.
     * @return If there is some value, return it; otherwise, return the other value.
     */
    @Contract(pure = true)
    public T orElseGet(@NonNull Supplier<? extends T> otherFactory) {
        return isSome() ? get() : otherFactory.get();
    }

    /**
     * Maps the contained value of this if there is any contained one; otherwise, returns none.
     *
     * @param mapper - The mapper that computes the new value from the inner value.
     * @return If there is some value, the mapped value (none if the mapper returned
     * <code>null</code>); otherwise, none.
     */
    @NonNull
    public <U> Maybe<U> map(@NonNull Function<? super T, ? extends U> mapper) {
        // A mapper result of null becomes none, never a some holding null.
        return isSome() ? ofNullable(mapper.apply(get())) : none();
    }

    /**
     * Obtains the contained alternative maybe monad for this.
     * If there is some value contained, this value is passed to the mapper that produces an
     * alternative maybe; otherwise, this function does nothing and simply passes the
     * result along.
     *
     * @param mapper - The mapper used to map the value contained within to an alternative value.
     * @return If there is some value, the result of the mapper is returned; otherwise,
     * since there is no value, the mapping has no effect and none is returned instead.
     */
    @NonNull
    public <U> Maybe<U> flatMap(@NonNull Function<? super T, ? extends Maybe<? extends U>> mapper) {
        //noinspection unchecked
        return isSome() ? Objects.requireNonNull((Maybe<U>)mapper.apply(get())) : none();
    }

    /**
     * Obtains this maybe monad if there is some value and the predicate tested on the inner
     * value returns <code>true</code>; otherwise, none is returned.
     *
     * @param predicate - The predicate to test the inner value with.
     * @return If there is some value, tests the inner value with the predicate.
     * If the predicate succeeds, return this; otherwise, return none. If there is no
     * value inside, return none immediately.
     */
    @NonNull
    public Maybe<T> filter(@NonNull Predicate<? super T> predicate) {
        // Returns this same instance when the predicate passes, not a copy.
        return isSome() && predicate.test(get()) ? this : none();
    }

    /**
     * Folds this maybe monad by either performing a mapping of the inner value with the given
     * mapping function, or by evaluating the given function that produces a fallback value.
     *
     * <p>In essence, this function serves the role of "unwrapping" the contained value.
     *
     * @param some - Mapping function for the existing {@link T} value in this.
     * @param none - Function that produces the fallback value.
     * @param <U> - The type of the resulting mapped or fallback value.
     * @return If there is some value, the resulting mapped value;
     * otherwise, the fallback value.
     */
    public <U> U fold(
        @NonNull Function<T, ? extends U> some,
        @NonNull Supplier<? extends U> none
    ) {
        return isSome() ? some.apply(get()) : none.get();
    }

    /**
     * The unit-returning variant of {@link #fold(Function, Supplier)}. Instead of evaluating
     * the result of a mapping function or a fallback function, this method will
     * simply invoke the given unit-returning function.
     * @param some - The function invoked if the maybe contains some value.
     * @param none - The function invoked if there is no value inside.
     */
    public void voidFold(
        @NonNull Consumer<? super T> some,
        @NonNull Runnable none
    ) {
        if (isSome()) some.accept(get());
        else none.run();
    }

    /**
     * Obtains this monad if it has some value inside; otherwise, returns an alternative monad
     * produced by the given supplier.
     * @param none - The supplier that will be used to produce the alternative monad.
     * @return If there is some value in this monad, this will be returned. Otherwise,
     * the alternative monad obtained from the given supplier will be returned.
     */
    @NonNull
    public Maybe<T> or(@NonNull Supplier<? extends Maybe<? extends T>> none) {
        //noinspection unchecked
        return isSome() ? this : Objects.requireNonNull((Maybe<T>)none.get());
    }

    /**
     * Performs the given consumer on this maybe value if it exists.
     * @param ifSome - The consumer to perform if this maybe contains some value.
     * @return <code>false</code> if there is no value inside, <code>true</code> otherwise.
     */
    public boolean ifSome(@NonNull Consumer<? super T> ifSome) {
        // Returns before calling the consumer for none.
        if (isNone()) return false;
        ifSome.accept(get());
        return true;
    }

    /**
     * Runs the given runnable if there is no value inside.
     * @param ifNone - The runnable to run if this maybe contains no value.
     * @return <code>false</code> if there is some value inside, <code>true</code> otherwise.
     */
    public boolean ifNone(@NonNull Runnable ifNone) {
        // The runnable is called only for none.
        if (isSome()) return false;
        ifNone.run();
        return true;
    }

    /**
     * Converts this to the {@link Either} type.
     * @param computeLeft - Supplies a left value in case this maybe contains no value.
     * @param <A> - The type of the left value.
     * @return An {@link Either} instance wrapping this maybe value.
     */
    @NonNull
    public <A> Either<A, T> toEither(@NonNull Supplier<A> computeLeft) {
        // computeLeft is called only for none.
        return isSome() ? Either.right(get()) : Either.left(computeLeft.get());
    }

    /**
     * Obtains a maybe value containing the results of invoking a function on the inner value of
     * this maybe, and the other passed maybe, if all of the participating maybes contain some
     * value; otherwise, returns none.
     *
     * @param other - The other maybe obtained and combined with this (if it contains some value).
     * @param combiner - The combiner used to invoke with both internal values.
     * @param <U> - The type of the other monad value.
     * @param <K> - The type of the result value.
     * @return If all maybe monads has some value inside, returns a resulting maybe that holds
     * the produced value by the passed function; otherwise, returns none by
     * default.
     */
    @NonNull
    public <U, K> Maybe<K> zip(
        @NonNull Maybe<U> other,
        @NonNull BiFunction<? super T, ? super U, ? extends K> combiner
    ) {
        // The combiner is called only when both are some. A null result becomes none.
        return isSome() && other.isSome()
            ? Maybe.ofNullable(combiner.apply(get(), other.get()))
            : none();
    }

    /**
     * Converts this maybe to the <i>optional</i> type.
     * @return If there is some value inside, returns the equivalent optional type;
     * otherwise, returns {@link Optional#empty()} by default.
     */
    @NonNull
    public Optional<T> toOptional() {
        // Optional.of cannot throw here, because a some always holds a non-null value.
        return isSome() ? Optional.of(get()) : Optional.empty();
    }

    /**
     * Obtains a sequence of this maybe monad. The resulting sequence is either empty if
     * this monad is none, or a sequence with a single element.
     * @return If this monad is some value, returns the Java stream consisting of a single
     * value that is the inner value; otherwise, returns the default empty stream.
     */
    @NonNull
    public Stream<T> stream() {
        return isSome() ? Stream.of(get()) : Stream.empty();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Compares the wrapped values regardless of type parameter, so Maybe.of(1) equals
        // Maybe.of(1). none wraps a private sentinel, so it equals only itself.
        if (this == other) return true;
        else if (!(other instanceof Maybe)) return false;
        else return Objects.equals(this.value, ((Maybe<?>)other).value); // Type-check and value-check.
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same field. For none, this is the sentinel's
        // identity hash.
        return Objects.hashCode(this.value);
    }

    @Override
    public @NonNull String toString() {
        // none never prints the sentinel.
        return isSome() ? "Maybe.some(" + value + ")" : "Maybe.none()";
    }

    /**
     * Constructs a maybe value that wraps the given value.
     * @param value - The value to be wrapped.
     * @param <T> - The type of the stored value.
     * @return A maybe value wrapping the passed value.
     */
    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <T> Maybe<T> of(@NonNull T value) {
        // value must be non-null. A null here would give a some whose get() returns null, so
        // nullable input goes through ofNullable.
        return new Maybe<>(value);
    }

    /**
     * Constructs a completely safe maybe value from an explicitly nullable value.
     * @param value - The nullable value to check for nullability.
     * @param <T> - The type of the stored value.
     * @return If {@link T} is not <code>null</code>, returns that value wrapped into a maybe
     * type; otherwise, returns none.
     */
    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> ofNullable(@Nullable T value) {
        // A null value gives the shared none instance, so isNone() holds for the result.
        return value != null ? of(value) : none();
    }

    /**
     * Constructs a maybe with no wrapped value.
     * @param <T> - Phantom type for the maybe to construct.
     * @return An empty maybe value.
     */
    @NonNull
    @Contract(pure = true)
    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> none() {
        // This unchecked cast is harmless because none never hands out its sentinel as a T.
        return (Maybe<T>)NoneInstanceHolder.INSTANCE;
    }

    /**
     * Constructs a maybe value from a condition type.
     * @param predicate - A predicate that will be tested. If it passes, a value returned
     * from the supplier is placed into the resulting maybe; otherwise, none is produced.
     * @param supplier - A value supplier that will be invoked if the predicate passes.
     * @param <T> - The type of the value.
     * @return If the predicate returned <code>true</code>, a contained value produced by
     * the supplier; otherwise, none.
     */
    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> when(
        boolean predicate,
        @NonNull Supplier<? extends T> supplier
    ) {
        // The supplier is called only when the predicate is true. A null from it gives none.
        return predicate ? ofNullable(supplier.get()) : none();
    }

    /**
     * A flattened variant of {@link #when(boolean, Supplier)}. Instead of a value supplier,
     * the parameter is a supplier that produces a maybe. If the predicate succeeds, the
     * result is equal to the result of simply evaluating the supplier (i.e. the result is
     * not wrapped into a new maybe).
     *
     * @param predicate - A predicate that will be tested. If it passes, the contained value
     * (if present) is returned.
     * @param supplier - A maybe-returning supplier that will be called if the predicate passes.
     * @param <T> - The type of the value.
     * @return If the predicate returned <code>true</code>, an unmodified maybe value produced
     * by the supplier; otherwise, none.
     */
    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> whenFlat(
        boolean predicate,
        @NonNull Supplier<? extends Maybe<? extends T>> supplier
    ) {
        //noinspection unchecked
        return predicate ? Objects.requireNonNull((Maybe<T>)supplier.get()) : none();
    }

    /**
     * Converts a Java-style nullable into a maybe value.
     * @param optional - An existing Java value of the {@link java.util.Optional} type.
     * @param <T> - The type of the value.
     * @return A newly constructed maybe value with the same semantics as the passed value.
     */
    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> fromOptional(@NonNull Optional<T> optional) {
        // An empty Optional maps to the shared none instance.
        return optional.isPresent() ? Maybe.of(optional.get()) : Maybe.none();
    }

    /**
     * Private constructor.
     * @param value - The value used to back-up this maybe.
     */
    private Maybe(@NonNull Object value) {
        this.value = value;
    }

    /**
     * Holds the singleton none instance of the {@link Maybe} type.
     */
    private static final class NoneInstanceHolder {
        /**
         * A private Object gives none a non-null backing value that no caller can pass in, which
         * keeps the value field non-null. It is created on the first use of none.
         */
        @NonNull
        public static final Maybe<Object> INSTANCE = new Maybe<>(new Object());
    }
}
