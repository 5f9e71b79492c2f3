/*
 * Holds exactly one of two values, a left of type A or a right of type B, in a single Object slot
 * tagged by an int that says which side it is. Static factories build instances from plain values,
 * nullables, booleans, Optionals and Maybes. The transform methods read the tag and either apply
 * the caller's function or rebuild the untouched side in the new types. Other types here return
 * Either<Error, T>, which puts the failure on the left. Instances never change after construction,
 * and merge folds a list of them into one.
 */
package com.privonor.android.mobile;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;

public final class Either<A, B> {
    /**
     * The tag is kept only in source, so at runtime it is a plain int: 0 for left and 1 for right.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Type.LEFT, Type.RIGHT})
    private @interface Type {
        int LEFT = 0;
        int RIGHT = 1;
    }

    @Type private final int type;
    /**
     * Both sides share this one slot, so only the type tag says whether it holds an A or a B.
     */
    @NonNull private final Object value;

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <A, B> Either<A, B> left(@NonNull  final A value) {
        return new Either<>(Type.LEFT, value);
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <A, B> Either<A, B> right(@NonNull  final B value) {
        return new Either<>(Type.RIGHT, value);
    }

    /**
     * Builds a right with no payload for Void results; because asRight uses Optional.ofNullable,
     * asRight gives an empty Optional for this instance.
     */
    @NonNull
    @Contract(pure = true, value = "-> new")
    public static <A> Either<A, Void> rightUnit() {
        return new Either<>(Type.RIGHT, null);
    }

    @NonNull
    @Contract(pure = true, value = "-> new")
    public static <B> Either<Void, B> leftUnit() {
        return new Either<>(Type.LEFT, null);
    }

    /**
     * Empty for a right, and also empty for a unit left, so use isLeft rather than isPresent to
     * learn the side.
     */
    @NonNull
    @Contract(pure = true)
    public Optional<A> asLeft() {
        if (type == Type.LEFT) {
            return Optional.ofNullable(getLeft());
        } else {
            return Optional.empty();
        }
    }

    @NonNull
    @Contract(pure = true)
    public Optional<B> asRight() {
        if (type == Type.RIGHT) {
            return Optional.ofNullable(getRight());
        } else {
            return Optional.empty();
        }
    }

    public void voidFold(@NonNull final Consumer<? super A> onLeft,
                         @NonNull final Consumer<? super B> onRight) {
        if (type == Type.LEFT) {
            onLeft.accept(getLeft());
        } else {
            onRight.accept(getRight());
        }
    }

    /**
     * Calls exactly one of the two functions, chosen by the tag, and returns its result; the other
     * function is never invoked.
     */
    public <U> U fold(@NonNull final Function<A, ? extends U> onLeft,
                      @NonNull final Function<B, ? extends U> onRight) {
        return type == Type.LEFT
                ? onLeft.apply(getLeft())
                : onRight.apply(getRight());
    }

    /**
     * A right is rebuilt as a new instance holding the same value, because its left type changes
     * from A to A1; the mapper runs only for a left.
     */
    @NonNull
    public <A1> Either<A1, B> mapLeft(@NonNull final Function<A, A1> mapper) {
        return type == Type.LEFT
                ? left(mapper.apply(getLeft()))
                : right(getRight());
    }

    @NonNull
    public <B1> Either<A, B1> mapRight(@NonNull final Function<B, B1> mapper) {
        return type == Type.RIGHT
                ? right(mapper.apply(getRight()))
                : left(getLeft());
    }

    @NonNull
    public <A1, B1> Either<A1, B1> mapBoth(@NonNull final Function<A, A1> leftMapper,
                                           @NonNull final Function<B, B1> rightMapper) {
        return type == Type.LEFT
                ? left(leftMapper.apply(getLeft()))
                : right(rightMapper.apply(getRight()));
    }

    /**
     * The mapper's Either is returned as is, so a left may turn into a right; a right passes
     * through unchanged.
     */
    @NonNull
    public <A1> Either<A1, B> flatMapLeft(@NonNull final Function<A, Either<A1, B>> mapper) {
        return type == Type.LEFT
                ? mapper.apply(getLeft())
                : right(getRight());
    }

    /**
     * Chains a step that can fail: on a left the mapper is skipped and the same left value is
     * carried into the new type, so the first failure in a chain wins.
     */
    @NonNull
    public <B1> Either<A, B1> flatMapRight(@NonNull final Function<B, Either<A, B1>> mapper) {
        return type == Type.RIGHT
                ? mapper.apply(getRight())
                : left(getLeft());
    }

    public void ifLeft(@NonNull final Consumer<? super A> consumer) {
        if (type == Type.LEFT) {
            consumer.accept(getLeft());
        }
    }

    public void ifRight(@NonNull final Consumer<? super B> consumer) {
        if (type == Type.RIGHT) {
            consumer.accept(getRight());
        }
    }

    /**
     * Casts without checking the tag, so callers must check isLeft first; on a right the B value
     * comes back typed as A, and a ClassCastException appears only where it is used as an A.
     */
    @NonNull
    @Contract(pure = true)
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public A getLeft() {
        return (A)value;
    }

    /**
     * Checked form of getLeft: it throws IllegalStateException on a right instead of handing back
     * a value cast to the wrong type.
     */
    @NonNull
    @Contract(pure = true)
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public A getLeftOrThrow() throws IllegalStateException {
        if (!isLeft()) {
            throw new IllegalStateException("Either is not left");
        }
        return getLeft();
    }

    /**
     * Uses the same unchecked cast as getLeft, so check isRight before calling it.
     */
    @NonNull
    @Contract(pure = true)
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public B getRight() {
        return (B)value;
    }

    @NonNull
    @Contract(pure = true)
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public B getRightOrThrow() throws IllegalStateException {
        if (!isRight()) {
            throw new IllegalStateException("Either is not right");
        }
        return getRight();
    }

    /**
     * On a right, converts the value to an A with fromRight; a left is returned as is.
     */
    @NonNull
    public A getLeftOr(@NonNull final Function<B, A> fromRight) {
        return fold(left -> left, fromRight);
    }

    @NonNull
    public B getRightOr(@NonNull final Function<A, B> fromLeft) {
        return fold(fromLeft, right -> right);
    }

    /**
     * defaultValue is evaluated eagerly by the caller, even when this is a right and it goes
     * unused.
     */
    @NonNull
    public B getRightOr(@Nullable final B defaultValue) {
        return fold(left -> defaultValue, right -> right);
    }

    /**
     * leftSupplier runs only when value is null; for example, ofNullable("a", s) gives right("a")
     * without calling s.
     */
    @NonNull
    public static <A, B> Either<A, B> ofNullable(@Nullable final B value,
                                                 @NonNull final Supplier<? extends A> leftSupplier) {
        if (value == null) {
            return left(leftSupplier.get());
        } else {
            return right(value);
        }
    }

    /**
     * Leaves the conversion to Maybe.toEither.
     */
    @NonNull
    public static <A, B> Either<A, B> ofMaybe(@NonNull final Maybe<B> maybe,
                                              @NonNull final Supplier<A> leftSupplier) {
        return maybe.toEither(leftSupplier);
    }

    /**
     * true maps to right and false to left, and only the chosen supplier runs.
     * EventQueryPeriod.create relies on this so that no period is built when its check fails.
     */
    @NonNull
    public static <A, B> Either<A, B> ofBoolean(final boolean condition,
                                                @NonNull final Supplier<? extends A> leftSupplier,
                                                @NonNull final Supplier<? extends B> rightSupplier) {
        if (condition) {
            return right(rightSupplier.get());
        } else {
            return left(leftSupplier.get());
        }
    }

    /**
     * Passes Either::right for a contained value and a no-argument builder that makes the left
     * from leftSupplier.
     */
    @NonNull
    public static <A, B> Either<A, B> ofOptional(@NonNull final Optional<B> optional,
                                                 @NonNull final Supplier<A> leftSupplier) {
        return OptionalUtils.fold(optional, Either::right, () -> left(leftSupplier.get()));
    }

    public boolean isLeft() {
        return type == Type.LEFT;
    }

    public boolean isRight() {
        return type == Type.RIGHT;
    }

    /**
     * Collects all right values in list order, or returns the first left it meets. An empty input
     * gives the identity, a right holding an empty list. Each step copies the list, so n inputs
     * cost O(n squared) element copies. Trace for [right(1), left(e), right(2)]: right([]), then
     * right([1]), then left(e), which stays because flatMapRight skips the mapper on a left.
     */
    @NonNull
    public static <A, B> Either<A, List<B>> merge(@NonNull final List<Either<A, B>> eithers) {
        return eithers
                .stream()
                .reduce(
                        right(Collections.emptyList()),
                        (accumulated, next) -> accumulated.flatMapRight(items ->
                                next.mapRight(item -> {
                                    // A fresh list on each step leaves earlier accumulated lists
                                    // unchanged and never adds to the immutable empty identity
                                    // list.
                                    var merged = new ArrayList<B>(items.size() + 1);
                                    merged.addAll(items);
                                    merged.add(item);
                                    return merged;
                                })),
                        (first, second) -> first.flatMapRight(items ->
                                second.mapRight(other -> {
                                    var merged = new ArrayList<B>(items.size() + other.size());
                                    merged.addAll(items);
                                    merged.addAll(other);
                                    return merged;
                                }))
                );
    }

    /**
     * Private, so every instance comes from a factory that pairs the tag with a value of the
     * matching type.
     */
    private <T> Either(@Type final int type, @NonNull T value) {
        this.type = type;
        this.value = value;
    }
}
