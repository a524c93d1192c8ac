/*
 * Renames the ldapGroup and ldapServer fields of the serialized UserGroup class to remoteGroup and
 * remoteServer and adds an authenticationTool enum field. It then creates the EAuthenticationTool
 * enum class with MELNEVO and LDAP literals and gives every UserGroup instance one of them. The
 * class rename happens before the instance loop, so instances are read through the new field
 * names. A class lacking either old field is treated as already migrated and left alone.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Migrates the user groups to the current format.
 */
public class MigrateVersion16BUserGroups extends SerializedValueMigratorBase {

    /** Current field name */
    private static final String REMOTE_SERVER_FIELD = "remoteServer";

    /** Current field name */
    private static final String REMOTE_GROUP_FIELD = "remoteGroup";

    /** Old field name */
    private static final String LDAP_SERVER_FIELD = "ldapServer";

    /** Old field name */
    private static final String LDAP_GROUP_FIELD = "ldapGroup";

    public MigrateVersion16BUserGroups() {
        super(false);
    }

    @Override
    protected void migrate(SerializedEntityPool entityPool) throws IOException {
        SerializedClass groupClass = entityPool.findClass(UserGroup.class.getName());
        // If either old field name is missing, the whole pool is left untouched.
        if (hasAlreadyBeenMigrated(groupClass)) {
            return;
        }

        // Renaming comes first because migrateInstance reads the fields under their new REMOTE_
        // names.
        migrateUserGroupClass(groupClass);

        // The enum class and both literals are created once per pool and their handles are shared
        // by all instances.
        int toolClassHandle = createAuthenticationToolClass(entityPool);
        int melnevoHandle = SerializedEnumLiteral.createLiteral(entityPool, toolClassHandle,
                EAuthenticationTool.MELNEVO);
        int ldapHandle = SerializedEnumLiteral.createLiteral(entityPool, toolClassHandle,
                EAuthenticationTool.LDAP);

        // Only the user group instances in the pool pass through migrateInstance.
        for (SerializedObject group : entityPool.getEntities(SerializedObject.class)) {
            // Entities of other classes are skipped by comparing class handles.
            if (group.getClassHandle() != groupClass.getHandle()) {
                continue;
            }
            migrateInstance(entityPool, group, melnevoHandle, ldapHandle);
        }
    }

    /**
     * Whether the index has already been migrated, judged by the fields of the serialized class.
     */
    private static boolean hasAlreadyBeenMigrated(SerializedClass groupClass) {
        // True as soon as one old name is absent; for example, a class with ldapGroup but no
        // ldapServer counts as migrated.
        return !groupClass.containsField(LDAP_GROUP_FIELD) || !groupClass.containsField(LDAP_SERVER_FIELD);
    }

    private static void migrateUserGroupClass(SerializedClass groupClass) {
        groupClass.getField(LDAP_GROUP_FIELD).setName(REMOTE_GROUP_FIELD);
        groupClass.getField(LDAP_SERVER_FIELD).setName(REMOTE_SERVER_FIELD);
        groupClass.addField(new SerializedObjectField("authenticationTool", SerializedObjectField
                .createJvmNotationFromPlainClassName(EAuthenticationTool.class.getName())));
    }

    private static int createAuthenticationToolClass(SerializedEntityPool entityPool) {
        SerializedClass authenticationToolClass = SerializedClass.createSimpleEnum(entityPool,
                EAuthenticationTool.class.getName());
        return authenticationToolClass.getHandle();
    }

    private static void migrateInstance(SerializedEntityPool entityPool, SerializedObject group, int melnevoHandle,
            int ldapHandle) throws IOException {
        String remoteGroup = getString(entityPool, group, REMOTE_GROUP_FIELD);
        String remoteServer = getString(entityPool, group, REMOTE_SERVER_FIELD);
        // The default is MELNEVO. LDAP is chosen only when both the remote group and the remote
        // server are set.
        int newToolHandle = melnevoHandle;
        // Example: a group with remote group "admins" but a remote server handle of 0 reads as
        // null for the server and so keeps MELNEVO.
        if (remoteGroup != null && remoteServer != null) {
            newToolHandle = ldapHandle;
        }
        SerializedClassValues values = group.getFieldSet(0);
        // The chosen literal's handle is written at index 6 of the instance's first field set.
        values.setValue(6, newToolHandle);
    }

    private static String getString(SerializedEntityPool entityPool, SerializedObject group, String name)
            throws IOException {
        int handle = (Integer) group.getFieldValue(name);
        // A handle of 0 stands for an unset string and yields null; any other handle is resolved
        // to a string object in the pool.
        if (handle == 0) {
            return null;
        }
        SerializedStringObject field = entityPool.getEntity(handle, SerializedStringObject.class);
        return field.getValue();
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V16B;
    }
}
