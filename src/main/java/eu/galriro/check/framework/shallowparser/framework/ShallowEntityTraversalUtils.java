package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * Utility methods for traversing trees of {@link ShallowEntity}s. Lists are in pre-order.
 */
public class ShallowEntityTraversalUtils {

	/** Returns the given entities and all their descendants. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns the given entities and all their descendants. */
	public static List<ShallowEntity> getAllEntities(Collection<ShallowEntity> entities) {
		return listAllEntities(entities);
	}

	/** Returns the entities of the type among the given entities and their descendants. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		return listEntitiesOfTypes(entities, EnumSet.of(type));
	}

	/** Returns the entities of the types among the given entities and their descendants. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns the entities matching the predicate among the given entities and their descendants. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (predicate.test(entity)) {
				result.add(entity);
			}
			result.addAll(selectEntities(entity.getChildren(), predicate));
		}
		return result;
	}

	/** Returns the first entity that was not parsed to its end, or <code>null</code>. */
	public static ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		List<ShallowEntity> incomplete = selectEntities(entities, entity -> !entity.isCompleted());
		if (incomplete.isEmpty()) {
			return null;
		}
		return incomplete.get(0);
	}

	/**
	 * Visits the entities in pre-order with their key: the path of child indices from the top
	 * level to the entity. The visitor returns whether to descend into the children.
	 */
	public static void traverseWithKey(List<ShallowEntity> entities,
			BiFunction<int[], ShallowEntity, Boolean> visitor) {
		traverseWithKey(entities, new int[0], visitor);
	}

	/** Visits the entities below the given key prefix. */
	private static void traverseWithKey(List<ShallowEntity> entities, int[] prefix,
			BiFunction<int[], ShallowEntity, Boolean> visitor) {
		for (int i = 0; i < entities.size(); i++) {
			int[] key = Arrays.copyOf(prefix, prefix.length + 1);
			key[prefix.length] = i;
			ShallowEntity entity = entities.get(i);
			if (visitor.apply(key, entity)) {
				traverseWithKey(entity.getChildren(), key, visitor);
			}
		}
	}

	/** Returns the entity with the given key (see {@link #traverseWithKey}), or <code>null</code>. */
	public static ShallowEntity getEntityFromListWithKey(List<ShallowEntity> entities, int[] key) {
		List<ShallowEntity> level = entities;
		ShallowEntity entity = null;
		for (int index : key) {
			if (level == null || index < 0 || index >= level.size()) {
				return null;
			}
			entity = level.get(index);
			level = entity.getChildren();
		}
		return entity;
	}
}
