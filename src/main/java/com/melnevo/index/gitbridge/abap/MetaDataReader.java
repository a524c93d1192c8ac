package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads the changes of the exported ABAP elements ({@link AbapGitImporterUtils#OBJECT_META_DATA_XML_FILE}) and
 * groups them into {@link CommitCluster}s: changes by the same user with the same transport text follow each other
 * with pauses of at most the maximal commit gap. Commit times lie after the last commit and not after the export.
 */
public class MetaDataReader extends AbapExportXmlTableReaderBase<MetaDataReader.EMetaDataField> {

	/** The user for changes without a known author. */
	private final String genericUserName;

	/** The time up to which the export covers the changes. */
	private final Instant toTime;

	/** The time of the last commit of the repository. */
	private final Instant lastCommitTime;

	/** The time zone of the SAP system. */
	private final ZoneOffset timeZone;

	/** The maximal pause between changes of one commit. */
	private final int maxCommitGapSeconds;

	/** The changes read: element, user, message and time. */
	private final List<Change> changes = new ArrayList<>();

	/** Constructor. */
	public MetaDataReader(String content, String genericUserName, Instant toTime, Instant lastCommitTime,
			ZoneOffset timeZone, int maxCommitGapSeconds) {
		super(content, EMetaDataField.class);
		this.genericUserName = genericUserName;
		this.toTime = toTime;
		this.lastCommitTime = lastCommitTime;
		this.timeZone = timeZone;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
	}

	/** {@inheritDoc} */
	@Override
	protected EMetaDataField getRecordElement() {
		return EMetaDataField.OBJECT_META_DATA;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		String user = getChildText(EMetaDataField.AUTHOR);
		if (StringUtils.isEmpty(user)) {
			user = genericUserName;
		}
		String message = getChildText(EMetaDataField.TRANSPORT_TEXT);
		if (StringUtils.isEmpty(message)) {
			message = "Changes by " + user;
		}
		Instant time = readDateAndTime(EMetaDataField.CHANGED_DATE, EMetaDataField.CHANGED_TIME, timeZone);
		if (time == null || time.isAfter(toTime)) {
			time = toTime;
		}
		if (!time.isAfter(lastCommitTime)) {
			time = lastCommitTime.plusMillis(1);
		}
		changes.add(new Change(readElementName(EMetaDataField.OBJ_NAME, EMetaDataField.OBJECT), user, message, time));
	}

	/** Reads the changes and groups them into commits. */
	public SortedSet<CommitCluster> buildCommitClusters() throws GitBridgeException {
		readRecords();
		changes.sort(Comparator.comparing((Change change) -> change.time));
		SortedSet<CommitCluster> clusters = new TreeSet<>();
		List<CommitCluster> openClusters = new ArrayList<>();
		for (Change change : changes) {
			CommitCluster cluster = null;
			for (CommitCluster open : openClusters) {
				if (open.getCommitInfo().getUserName().equals(change.user)
						&& open.getCommitInfo().getCommitMessage().equals(change.message)
						&& !change.time.isAfter(open.getCommitTime().plusSeconds(maxCommitGapSeconds))) {
					cluster = open;
				}
			}
			if (cluster == null) {
				cluster = new CommitCluster(new CommitCluster.CommitInfo(change.user, change.message), change.time);
				openClusters.add(cluster);
			}
			cluster.addElement(change.element, change.time);
		}
		clusters.addAll(openClusters);
		return clusters;
	}

	/** A change of an element. */
	private static class Change {

		/** The changed element. */
		private final UniqueAbapElementName element;

		/** The user. */
		private final String user;

		/** The message. */
		private final String message;

		/** The time. */
		private final Instant time;

		/** Constructor. */
		private Change(UniqueAbapElementName element, String user, String message, Instant time) {
			this.element = element;
			this.user = user;
			this.message = message;
			this.time = time;
		}
	}

	/** The columns of the element meta data. */
	public enum EMetaDataField {

		/** The record element. */
		OBJECT_META_DATA,

		/** The name of the element. */
		OBJ_NAME,

		/** The type of the element. */
		OBJECT,

		/** The user who changed the element last. */
		AUTHOR,

		/** The date of the last change. */
		CHANGED_DATE,

		/** The time of the last change. */
		CHANGED_TIME,

		/** The text of the transport request of the change. */
		TRANSPORT_TEXT
	}
}
