package com.melnevo.core.authenticate.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Imports users and groups from an in-memory LDAP directory through the LDAP provider, as the import
 * services do (behind the licence check of the user index, which stores no users without a licence).
 */
public class LDAPUserImportTest {

	/** The directory. */
	private InMemoryDirectoryServer directory;

	/** The server options holding the LDAP server "main". */
	private ServerOptionIndex optionIndex;

	/** Starts the directory with two users and a group, and configures it as LDAP server "main". */
	@Before
	public void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", 0));
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		directory.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe",
				"givenName: John", "sn: Doe", "cn: John Doe", "mail: john@example.com", "userPassword: s3cret");
		directory.add("dn: uid=asmith,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: asmith",
				"givenName: Ann", "sn: Smith", "cn: Ann Smith", "mail: ann@example.com");
		directory.add("dn: cn=devs,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: devs",
				"member: uid=jdoe,ou=people,dc=example,dc=com", "member: uid=asmith,ou=people,dc=example,dc=com");
		directory.startListening();

		LDAPServerDescription description = new LDAPServerDescription();
		description.hostname = "localhost";
		description.port = directory.getListenPort();
		description.baseDN = "ou=people,dc=example,dc=com";
		description.groupsBaseDN = "ou=groups,dc=example,dc=com";
		description.loginAttribute = "uid";
		optionIndex = new ServerOptionIndex(new InMemoryStore());
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				AuthenticationToolUtils.getOptionName(description.getAuthenticationTool()), "main", description,
				optionIndex);
	}

	/** Stops the directory. */
	@After
	public void tearDown() {
		directory.shutDown(true);
	}

	/** A user is read from its entry and logs in with the LDAP authenticator of the server. */
	@Test
	public void testImportUser() throws Exception {
		LDAPUserImportStrategy strategy = (LDAPUserImportStrategy) new LDAPProvider()
				.createUserImportStrategy(optionIndex, "main", new NoOpLogger());

		User user = strategy.retrieveUser("jdoe").get();
		assertEquals("jdoe", user.getUsername());
		assertEquals("John", user.getFirstName());
		assertEquals("Doe", user.getLastName());
		assertEquals("john@example.com", user.getEmailAddress());
		assertEquals("LDAPAuthenticator:main", user.getAuthenticator());
		assertFalse(strategy.retrieveUser("nobody").isPresent());
	}

	/** A user logs in at the server with the password of its entry, and with no other. */
	@Test
	public void testLogin() throws Exception {
		User user = new User("jdoe", null, null, null, null);
		assertTrue(new LDAPAuthenticator().authenticate(user, "s3cret", "main", optionIndex));
		assertFalse(new LDAPAuthenticator().authenticate(user, "wrong", "main", optionIndex));
		assertFalse(new LDAPAuthenticator().authenticate(new User("nobody", null, null, null, null), "s3cret",
				"main", optionIndex));
	}

	/** A group is found by its name and its members (DNs) are resolved to user names. */
	@Test
	public void testImportGroupMembers() throws Exception {
		LDAPGroupImportStrategy strategy = (LDAPGroupImportStrategy) new LDAPProvider()
				.createGroupImportStrategy(optionIndex, null, "main", new NoOpLogger());

		UserGroup group = strategy.findGroup("devs");
		assertEquals("cn=devs,ou=groups,dc=example,dc=com", group.getRemoteGroup());
		List<String> members = strategy.getUsersInGroup(group, optionIndex).getValues();
		Collections.sort(members);
		assertEquals(List.of("asmith", "jdoe"), members);
	}

	/** A group name that two units below the group base DN share finds the first of the two groups. */
	@Test
	public void testImportGroupNameOfTwoUnits() throws Exception {
		directory.add("dn: ou=qa,ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: qa");
		directory.add("dn: cn=devs,ou=qa,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: devs",
				"member: uid=jdoe,ou=people,dc=example,dc=com");
		UserGroup group = ((LDAPGroupImportStrategy) new LDAPProvider().createGroupImportStrategy(optionIndex, null,
				"main", new NoOpLogger())).findGroup("devs");
		assertTrue(group.getRemoteGroup(), group.getRemoteGroup().startsWith("cn=devs,"));
	}

	/** A group that the directory does not have can not be imported. */
	@Test(expected = AuthenticationToolServiceException.class)
	public void testImportUnknownGroup() throws Exception {
		((LDAPGroupImportStrategy) new LDAPProvider().createGroupImportStrategy(optionIndex, null, "main",
				new NoOpLogger())).findGroup("admins");
	}
}
