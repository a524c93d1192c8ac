/*
 * Moves a historized store into a branched store by replaying every timestamped entry as a commit
 * on BRANCH_NAME, with each commit's parent set to the commit of the previous timestamp. migrate
 * wraps both stores in CompressingStore, clears the output and collects all non-head keys grouped
 * by the timestamp extracted from each key in one scan. It then walks the timestamps in sorted
 * order and opens a fresh commit-inserting store for each one. Values go through
 * TimestampToCommitDescriptorMigrator on their way in, which swaps the Long timestamp of
 * commit-info objects for a CommitDescriptor object on the same branch.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.index.migration.PointwiseMigratingStore;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrates the storage system from historized to branched storage by inserting all timestamps as commits on the
 * {@value #BRANCH_NAME} branch.
 */
public class HistorizedToBranchedMigrator implements IBatchStorageMigrator {

    /**
     * The name of the commit/branch that is set as migration result.
     */
    private static final String BRANCH_NAME = "##ext-main-branch##";

    /**
     * The migration result is tagged as storage system version 28.
     */
    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V28;
    }

    @Override
    public void migrate(IStore input, IStore output) throws StorageException {

        // Both stores are wrapped so that reads from input and writes to output all pass through
        // CompressingStore.
        input = new CompressingStore(input);
        output = new CompressingStore(output);

        // The output is emptied first, so it ends up holding only the commits written below.
        StorageUtils.clearStore(output);

        // get all timestamps for all keys, by iterating over them once, instead of once per timestamp

        ListMap<Long, byte[]> timestampsToKeys = new ListMap<>();
        input.scanKeys(new byte[0], new IKeyValueCallback() {
            @Override
            public void callback(byte[] key, byte[] value) {
                // head keys are not migrated
                if (HistorizingStoreBase.isHeadKey(key)) {
                    // Head keys are dropped here, so they never reach the timestamp map and are
                    // never copied.
                    return;
                }

                // Keys too short to carry an eight-byte timestamp are skipped and are therefore
                // not copied to the output.
                if (key.length >= Long.BYTES) {
                    timestampsToKeys.add(HistorizingStoreBase.extractTimestampFromKey(key), key);
                }
            }
        });

        // use historized timestamps to create corresponding commits in branched storage
        byte[] parentCommitName = null;
        // Sorting fixes the commit chain: if the sorted timestamps are A, B and C, commit A gets a
        // null parent, B gets A and C gets B.
        for (Long boxedTimestamp : CollectionUtils.sort(timestampsToKeys.getKeys())) {
            long timestamp = boxedTimestamp;
            byte[] commitName = BranchedStoreUtils.createCommitName(BRANCH_NAME, timestamp);
            // A new store is built for each timestamp because the commit name and parent are fixed
            // per BranchCommitInsertingStore, and every put or remove is routed through the
            // pointwise value migrator first.
            IStore store = new PointwiseMigratingStore(
                    new BranchCommitInsertingStore(output, commitName, parentCommitName),
                    Arrays.<IPointwiseStorageMigrator>asList(new TimestampToCommitDescriptorMigrator()));
            // The parent is updated only after the store above was built, so this iteration's
            // commit still uses the previous commit as its parent.
            parentCommitName = commitName;
            for (byte[] key : timestampsToKeys.getCollection(timestamp)) {
                // Each stored value is read again by key, since the scan kept only the keys.
                byte[] valueToMigrate = input.get(key);
                // Note: we don't use cleanKey() from HistorizingStoreBase since we do not have a store instance, but
                // our byte[] array.
                byte[] migratedKey = HistorizingStoreBase.stripTimestampSuffix(key);
                // A historized deletion marker becomes a remove of the stripped key inside this
                // commit, not a stored value.
                if (HistorizingStoreBase.isDeletionValue(valueToMigrate)) {
                    store.remove(migratedKey);
                } else {
                    store.put(migratedKey, valueToMigrate);
                }
            }
        }
    }

    /**
     * Rewrites serialized values during migrate above: every ExternalAnalysisCommitInfo instance
     * gets a CommitDescriptor naming BRANCH_NAME and its old timestamp.
     */
    private static class TimestampToCommitDescriptorMigrator extends SerializedValueMigratorBase {

        public TimestampToCommitDescriptorMigrator() {
            super(false);
        }

        @Override
        public EStorageSystemVersion getVersion() {
            return null;
        }

        @Override
        protected void migrate(SerializedEntityPool entityPool) throws IOException {
            SerializedClass commitInfoClass = entityPool
                    .findClass("com.melnevo.index.external.ExternalAnalysisCommitInfo");
            // Values whose pool has no commit-info class pass through unchanged.
            if (commitInfoClass != null) {
                migrateCommitInfoClass(commitInfoClass, entityPool);
            }
        }

        /**
         * Replaces the timestamp of all {@code ExternalAnalysisCommitInfo} instances with a
         * {@code CommitDescriptor} and turns the base class into
         * {@link org.solmerio.engine.index.shared.CommitAssociatedObjectBase}.
         */
        private static void migrateCommitInfoClass(SerializedClass commitInfoClass,
                SerializedEntityPool entityPool) throws IOException {
            // The field keeps the name timestamp but now holds the int handle of the new
            // descriptor instead of a Long; this loop runs before the base class loses its
            // timestamp field below.
            for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(commitInfoClass,
                    entityPool)) {
                Long timestamp = (Long) entity.getFieldValue("timestamp");
                entity.setFieldValue("timestamp", createCommitDescriptor(timestamp, entityPool));
            }

            // After the instances are updated, the shared base class is renamed, its timestamp
            // field is removed and an object field commit of type CommitDescriptor is added.
            SerializedClass baseClass = entityPool
                    .findClass("org.solmerio.engine.index.shared.TimestampedObjectBase");
            baseClass.setName("org.solmerio.engine.index.shared.CommitAssociatedObjectBase");
            baseClass.removeField("timestamp");
            baseClass.addField(new SerializedObjectField("commit",
                    SerializedObjectField.createJvmNotationFromPlainClassName(
                            "org.solmerio.engine.index.shared.CommitDescriptor")));
        }

        /** Creates a new {@link org.solmerio.engine.index.shared.CommitDescriptor} on the migration branch. */
        private static int createCommitDescriptor(Long timestamp, SerializedEntityPool entityPool)
                throws IOException {
            // The class is looked up or created first, because the new object needs its handle.
            int classHandle = getOrCreateCommitDescriptorClass(entityPool);
            // One field set with two values matches the two fields, timestamp and branchName, that
            // getOrCreateCommitDescriptorClass declares.
            SerializedObject commitDescriptor = new SerializedObject(classHandle,
                    Arrays.asList(new SerializedClassValues(2)), entityPool);
            // branchName holds the handle of a newly added string object, not the string itself.
            commitDescriptor.setFieldValue("branchName",
                    new SerializedStringObject(BRANCH_NAME, entityPool).getHandle());
            commitDescriptor.setFieldValue("timestamp", timestamp);
            // The returned handle is what replaces the Long in the commit info's timestamp field.
            return commitDescriptor.getHandle();
        }

        /**
         * Returns the handle of the class {@link org.solmerio.engine.index.shared.CommitDescriptor}, adding it to the
         * serialized entity pool if necessary
         */
        private static int getOrCreateCommitDescriptorClass(SerializedEntityPool entityPool) {
            String name = "org.solmerio.engine.index.shared.CommitDescriptor";
            SerializedClass commitDescriptorClass = entityPool.findClass(name);
            // The class is created only once per pool; later calls for other instances in the same
            // pool reuse it.
            if (commitDescriptorClass == null) {
                commitDescriptorClass = new SerializedClass(name, 1, (byte) 2, entityPool);
                commitDescriptorClass.addField(new SerializedLongField("timestamp"));
                commitDescriptorClass.addField(new SerializedObjectField("branchName",
                        SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName())));
            }
            return commitDescriptorClass.getHandle();
        }
    }
}
