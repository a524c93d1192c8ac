/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Provides the connection properties of the destinations, registered at the {@link Environment}. */
public interface DestinationDataProvider {

	/** Property of the application server of a direct connection. */
	String JCO_ASHOST = "jco.client.ashost";

	/** Property of the instance number of a direct connection. */
	String JCO_SYSNR = "jco.client.sysnr";

	/** Property of the system ID of a logon balancing connection. */
	String JCO_R3NAME = "jco.client.r3name";

	/** Property of the message server of a logon balancing connection. */
	String JCO_MSHOST = "jco.client.mshost";

	/** Property of the message server port of a logon balancing connection. */
	String JCO_MSSERV = "jco.client.msserv";

	/** Property of the group of application servers of a logon balancing connection. */
	String JCO_GROUP = "jco.client.group";

	/** Property of the SAP router string. */
	String JCO_SAPROUTER = "jco.client.saprouter";

	/** Property of the client. */
	String JCO_CLIENT = "jco.client.client";

	/** Property of the logon user. */
	String JCO_USER = "jco.client.user";

	/** Property of the logon password. */
	String JCO_PASSWD = "jco.client.passwd";

	/** Property of the X.509 certificate used as logon ticket. */
	String JCO_X509CERT = "jco.client.x509cert";

	/** Property whether SNC is used ("1") or not ("0"). */
	String JCO_SNC_MODE = "jco.client.snc_mode";

	/** Property whether SSO is used with SNC ("1") or user and password ("0"). */
	String JCO_SNC_SSO = "jco.client.snc_sso";

	/** Property of the SNC name of the partner. */
	String JCO_SNC_PARTNERNAME = "jco.client.snc_partnername";

	/** Property of the own SNC name. */
	String JCO_SNC_MYNAME = "jco.client.snc_myname";

	/** Property of the path to the SNC library. */
	String JCO_SNC_LIBRARY = "jco.client.snc_lib";

	/** Returns the properties of the destination, or null if the destination is unknown. */
	Properties getDestinationProperties(String destinationName);
}
