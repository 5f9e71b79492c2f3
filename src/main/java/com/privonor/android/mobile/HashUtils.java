/*
 * Derives hash values from nullable inputs and strings. computeHashIfNotNull yields empty for null
 * and otherwise applies a hasher, by default hashCode. computeHashIfNotNullList builds on it,
 * hashing each non-null element and combining the results into one list hash. computeStableHash64
 * gives a 64-bit hash that depends only on a string's UTF-8 bytes.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

final class HashUtils {

	private static final long FNV_OFFSET_BASIS = -3750763034362895579L;
	private static final long FNV_PRIME = 1099511628211L;

	public static <T> Optional<Integer> computeHashIfNotNull(@Nullable final T value) {
		return computeHashIfNotNull(
			value,
			(nonNullValue -> Optional.of(nonNullValue.hashCode()))
		);
	}

	public static <T> Optional<Integer> computeHashIfNotNull(
		@Nullable final T value,
		@NonNull final Function<T, Optional<Integer>> hasher
	) {
		return Optional.ofNullable(value).flatMap(hasher);
	}

	public static <T> Optional<Integer> computeHashIfNotNullList(
		@Nullable final List<T> list,
		@NonNull final Function<T, Optional<Integer>> elementHasher
	) {
		return HashUtils.computeHashIfNotNull(
			list,
			(nonNullList -> {
				// Null elements, and elements whose hasher returns empty, are skipped. For
				// example, [a, null, b] hashing to 5 and 7 collects [5, 7], whose List.hashCode is
				// 31*(31*1+5)+7 = 1123. With nothing collected, the reduce stays empty, so the
				// whole result is empty.
				Optional<List<Integer>> elementHashes = nonNullList.stream()
					.filter(Objects::nonNull)
					.map(elementHasher)
					.map(hit -> hit.orElse(null))
					.filter(Objects::nonNull)
					.reduce(
						Optional.empty(),
						(carry, elementHash) ->
							OptionalUtils.fold(
								carry,
								nonNullCollection -> {
									// Each step copies the accumulated list before adding, so the
									// list inside the carried Optional is not mutated in place.
									List<Integer> collection = new ArrayList<>(nonNullCollection.size() + 1);
									collection.addAll(nonNullCollection);
									return Optional.of(collection);
								},
								() -> Optional.<List<Integer>>of(new ArrayList<>(1))
							).map(
								collection -> {
									collection.add(elementHash);
									return collection;
								}
							),
						(carry1, carry2) -> OptionalUtils.fold(
							carry1,
							nonNullCarry1 -> OptionalUtils.fold(
								carry2,
								nonNullCarry2 -> Optional.<List<Integer>>of(
									Collections.singletonList(
										Pair.create(
											nonNullCarry1,
											nonNullCarry2
										).hashCode()
									)
								),
								() -> carry1
							),
							() -> carry2
						)
					);

				return elementHashes.map(List::hashCode);
			})
		);
	}

	public static long computeStableHash64(@NonNull String data) {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		long hash = FNV_OFFSET_BASIS;

		for (byte b : bytes) {
			// Masking with 0xFF treats each byte as unsigned: byte -61 adds 195 instead of a
			// sign-extended negative value. The multiply wraps modulo 2^64.
			hash ^= (b & 0xFF);
			hash *= FNV_PRIME;
		}

		// Final avalanche mixing of the FNV-1a result
		hash = (hash ^ (hash >>> 33)) * -49064778989728563L;
		hash = (hash ^ (hash >>> 33)) * -4265267296055464877L;
		// The unsigned shifts bring high bits down so they affect the low bits of the result.
		return hash ^ (hash >>> 33);
	}
}
