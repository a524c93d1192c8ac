package org.solmerio.lib.commons.assertion;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Assertions that are always checked (independent of the JVM's -ea flag). A
 * failing assertion throws an {@link AssertionError}.
 */
public class CCSMAssert {

	/** Fails if the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/**
	 * Fails if the condition is false. The message is only created on
	 * failure.
	 */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		if (!condition) {
			throw new AssertionError(messageSupplier.get());
		}
	}

	/** Fails if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/**
	 * Fails if the condition is true. The message is only created on failure.
	 */
	public static void isFalse(boolean condition, Supplier<String> messageSupplier) {
		isTrue(!condition, messageSupplier);
	}

	/** Fails if the object is null. */
	public static void isNotNull(Object object) {
		isNotNull(object, "Reference must not be null");
	}

	/** Fails with the given message if the object is null. */
	public static void isNotNull(Object object, String message) {
		if (object == null) {
			throw new AssertionError(message);
		}
	}

	/** Fails if the string is null or empty. */
	public static void isNotEmpty(String string, String message) {
		if (string == null || string.isEmpty()) {
			throw new AssertionError(message);
		}
	}

	/** Fails if the optional holds no value. */
	public static void isPresent(Optional<?> optional, String message) {
		isNotNull(optional, message);
		isTrue(optional.isPresent(), message);
	}

	/** Fails if the object is not an instance of the given type. */
	public static void isInstanceOf(Object object, Class<?> type) {
		isTrue(type.isInstance(object), () -> "Expected an instance of " + type.getName() + " but got "
				+ (object == null ? "null" : object.getClass().getName()));
	}

	/**
	 * Casts the object to the given type, failing if the object is not an
	 * instance of it. Null is returned as null.
	 */
	public static <T> T checkedCast(Object object, Class<T> type) {
		if (object == null) {
			return null;
		}
		isInstanceOf(object, type);
		return type.cast(object);
	}

	/** Fails unconditionally with the given message. */
	public static void fail(String message) {
		throw new AssertionError(message);
	}
}
