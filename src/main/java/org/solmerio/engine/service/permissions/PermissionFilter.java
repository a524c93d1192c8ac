package org.solmerio.engine.service.permissions;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Filters objects to those on which the user holds a permission.
 *
 * @param <S>
 *            the type of the filtered objects
 * @param <P>
 *            the permission type
 */
public class PermissionFilter<S, P> {

	/** The permissions of the user. */
	private final PermissionLookup<P> permissionLookup;

	/** Extracts the instance id of an object. */
	private final Function<S, String> identityExtractor;

	/** The permission needed on an object to keep it. */
	private final P neededPermission;

	/** Constructor. */
	public PermissionFilter(PermissionLookup<P> permissionLookup, Function<S, String> identityExtractor,
			P neededPermission) {
		this.permissionLookup = permissionLookup;
		this.identityExtractor = identityExtractor;
		this.neededPermission = neededPermission;
	}

	/** Returns the objects on which the user holds the needed permission. */
	public List<S> filter(List<S> objects) {
		return objects.stream()
				.filter(object -> permissionLookup.hasPermission(identityExtractor.apply(object), neededPermission))
				.collect(Collectors.toList());
	}
}
