package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides JCo with the connection properties of the configured ABAP systems, by destination name. The single
 * instance is registered at the JCo environment when it is created.
 */
public class MelnevoJcoDestinationDataProvider implements DestinationDataProvider {

	/** The instance, created on first use. */
	private static MelnevoJcoDestinationDataProvider instance;

	/** The connection properties by destination name. */
	private final Map<String, Properties> propertiesByDestination = new ConcurrentHashMap<>();

	/** Returns the instance, registered at the JCo environment. */
	public static synchronized MelnevoJcoDestinationDataProvider getInstance() {
		if (instance == null) {
			instance = new MelnevoJcoDestinationDataProvider();
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;
	}

	/** Sets the connection properties of the destination from the description of the ABAP system. */
	public void setPropertiesFromSystemDescription(String destinationName, AbapSystemDescription description,
			GlobalSapSystemConnectionOption globalSapOption) throws RepositoryException {
		Properties properties = new Properties();
		if (description.isDirectConnection()) {
			putIfNotEmpty(properties, JCO_ASHOST, description.jcoAshost);
			putIfNotEmpty(properties, JCO_SYSNR, description.jcoSysnr);
		} else {
			putIfNotEmpty(properties, JCO_R3NAME, description.jcoR3Name);
			putIfNotEmpty(properties, JCO_MSHOST, description.jcoMshost);
			putIfNotEmpty(properties, JCO_MSSERV, description.jcoMsserv);
			putIfNotEmpty(properties, JCO_GROUP, description.jcoGroup);
		}
		putIfNotEmpty(properties, JCO_SAPROUTER, description.jcoSaprouter);
		putIfNotEmpty(properties, JCO_CLIENT, description.jcoClient);
		if (description.isPasswordLogon()) {
			putIfNotEmpty(properties, JCO_USER, description.jcoUser);
			putIfNotEmpty(properties, JCO_PASSWD, description.jcoPasswd);
		}
		if (description.isSncEnabled) {
			properties.setProperty(JCO_SNC_MODE, "1");
			properties.setProperty(JCO_SNC_SSO, description.isSsoEnabledForSnc ? "1" : "0");
			putIfNotEmpty(properties, JCO_SNC_PARTNERNAME, description.jcoSncPartnername);
			putIfNotEmpty(properties, JCO_SNC_MYNAME, description.jcoSncMyname);
			if (globalSapOption != null) {
				putIfNotEmpty(properties, JCO_SNC_LIBRARY, globalSapOption.jcoSncLibrary);
			}
		}
		try {
			putIfNotEmpty(properties, JCO_X509CERT, description.getX509CertificateString());
		} catch (IOException e) {
			throw new RepositoryException("Can not read the X.509 certificate " + description.x509certificatePath, e);
		}
		propertiesByDestination.put(destinationName, properties);
	}

	/** Sets the trimmed value of the property unless it is null or blank. */
	private static void putIfNotEmpty(Properties properties, String key, String value) {
		if (!StringUtils.isEmpty(value) && !value.trim().isEmpty()) {
			properties.setProperty(key, value.trim());
		}
	}

	/** {@inheritDoc} */
	@Override
	public Properties getDestinationProperties(String destinationName) {
		return propertiesByDestination.get(destinationName);
	}
}
