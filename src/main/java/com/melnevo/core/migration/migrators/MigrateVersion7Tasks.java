/*
 * Serialized-value migrator that adds "updated" and "resolution" fields to the Task class. It
 * extends the class definition and creates an ETaskResolution enum class with a NONE literal in
 * the pool. It then sets the resolution of every Task object to that literal and copies its
 * created time into updated.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/** Migrator for Tasks */
public class MigrateVersion7Tasks extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion7Tasks() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V7;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass sourceClass = entityPool.findClass("com.melnevo.index.task.Task");

		// The resolution field's type is given in JVM notation, built from the enum's plain class
		// name.
		String taskResolutionClassJvmName = SerializedObjectField.createJvmNotationFromPlainClassName(
				"com.melnevo.index.task.ETaskResolution");
		// Add new fields to class definitions
		sourceClass.addField(new SerializedLongField("updated"));
		sourceClass.addField(new SerializedObjectField("resolution", taskResolutionClassJvmName));

		SerializedClass taskResolutionClass = SerializedClass.createSimpleEnum(entityPool,
				"com.melnevo.index.task.ETaskResolution");

		// One literal is created, and its handle is shared by all Task objects.
		SerializedEnumLiteral taskResolutionValue = new SerializedEnumLiteral(entityPool,
				taskResolutionClass.getHandle(), "NONE");

		for (SerializedObject entity : entityPool.getEntities(SerializedObject.class)) {
			// Objects of other classes in the pool are skipped by comparing class handles.
			if (entity.getClassHandle() != sourceClass.getHandle()) {
				continue;
			}
			entity.setFieldValue("resolution", taskResolutionValue.getHandle());
			// The created value is copied as is, so a task created at time t starts with updated
			// equal to t.
			entity.setFieldValue("updated", entity.getFieldValue("created"));
		}

	}
}
