package com.melnevo.index.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevo.index.migration.external_credentials_v47.MigrateVersionV47ExternalCredentialsIndex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.Serializable;
import java.util.Map;

import org.junit.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Migrations of the stored values of single indexes, each from the value an older version stored. */
public class StoreValueMigrationsTest {

	/** A .NET method mapping as version 43 stored it: a serialized object with path and region. */
	private static class OldDotNetMapping implements Serializable {

		/** Serialization. */
		private static final long serialVersionUID = 1L;

		/** The uniform path. */
		private final String uniformPath = "src/A.cs";

		/** The region. */
		private final OldRegion region = new OldRegion();
	}

	/** The region of an {@link OldDotNetMapping}. */
	private static class OldRegion implements Serializable {

		/** Serialization. */
		private static final long serialVersionUID = 1L;

		/** The start line. */
		private final int start = 3;

		/** The end line. */
		private final int end = 7;
	}

	/** A .NET mapping becomes its path, start and end line in binary form, in the same commit. */
	@Test
	public void testDotNetMappingBecomesBinary() throws Exception {
		byte[] commit = BranchedStoreUtils.createCommitName("main", 1000);
		IStore input = new InMemoryStore();
		new BranchCommitInsertingStore(new CompressingStore(input), commit, null).put(new byte[] { 1 },
				StorageUtils.serialize(new OldDotNetMapping()));

		IStore output = new InMemoryStore();
		new MigrateVersion44DotnetMappingIndex().migrate(input, output);

		DataInputStream value = new DataInputStream(new ByteArrayInputStream(
				new BranchCommitReadingStore(new CompressingStore(output), commit).get(new byte[] { 1 })));
		assertEquals("src/A.cs", value.readUTF());
		assertEquals(3, value.readInt());
		assertEquals(7, value.readInt());
	}

	/** Account credentials options leave the server options and become named external credentials. */
	@Test
	public void testAccountCredentialsBecomeExternalCredentials() throws Exception {
		IStore serverOptions = new InMemoryStore();
		AccountCredentialsOption option = new AccountCredentialsOption();
		option.username = "ci";
		option.password = "secret";
		ConvenientStore options = new ConvenientStore(new CompressingStore(serverOptions));
		options.putWithString("server:account.credentials/build", StorageUtils.serialize(option));
		options.putWithString("server:base.url", new byte[] { 1 });
		IStore migratedOptions = new InMemoryStore();
		IStore credentials = new InMemoryStore();

		new MigrateVersionV47ExternalCredentialsIndex().migrate(Map.of("server-options", serverOptions),
				Map.of("server-options", migratedOptions, "external-credentials", credentials));

		ExternalCredentials migrated = (ExternalCredentials) StorageUtils
				.deserialize(new ConvenientStore(new CompressingStore(credentials)).getWithString("build"));
		assertEquals("build", migrated.credentialsName);
		assertEquals(MigrateVersionV47ExternalCredentialsIndex.EMPTY_URL_PLACEHOLDER, migrated.uri);
		assertEquals("ci", migrated.username);
		ConvenientStore remainingOptions = new ConvenientStore(new CompressingStore(migratedOptions));
		assertNull(remainingOptions.getWithString("server:account.credentials/build"));
		assertEquals(1, remainingOptions.getWithString("server:base.url").length);
	}
}
