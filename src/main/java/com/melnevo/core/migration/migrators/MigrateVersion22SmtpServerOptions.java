package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/** Replaces the {@code noStartTls} field of the SMTP server options with the inverted {@code useStartTls} field. */
public class MigrateVersion22SmtpServerOptions extends SerializedValueMigratorBase {

    /** Name of the field after the migration. */
    private static final String NEW_FIELD_NAME = "useStartTls";

    public MigrateVersion22SmtpServerOptions() {
        super(true);
    }

    @Override
    protected void migrate(SerializedEntityPool entityPool) throws IOException {
        SerializedClass serializedClass = entityPool.findClass("com.melnevo.core.mail.SmtpServerOptions");
        // Pools without SmtpServerOptions are left unchanged.
        if (serializedClass == null) {
            return;
        }
        // if this field is present, there is nothing to migrate
        if (serializedClass.containsField(NEW_FIELD_NAME)) {
            return;
        }
        // The old field is looked up before any change, and its presence decides below whether
        // values are inverted or defaulted.
        SerializedFieldBase oldField = serializedClass.getField("noStartTls");
        if (oldField != null) {
            // rename the old field, its values are inverted below
            oldField.setName(NEW_FIELD_NAME);
        } else {
            // the old field does not exist, so we add the new field and set a default value below
            serializedClass.addField(new SerializedBooleanField(NEW_FIELD_NAME));
        }

        // migrate instances
        for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
            // oldField still refers to the renamed field, so a non-null value here means the
            // values came from noStartTls.
            if (oldField != null) {
                // in this case,the new field has the old values and we need to invert them, because the semantics
                // of both has been inverted
                Boolean value = (Boolean) entity.getFieldValue(NEW_FIELD_NAME);
                // For example, a stored noStartTls of false becomes useStartTls true.
                entity.setFieldValue(NEW_FIELD_NAME, !value);
            } else {
                // no old values exist, so we set a default value
                entity.setFieldValue(NEW_FIELD_NAME, true);
            }
        }
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V22;
    }
}
