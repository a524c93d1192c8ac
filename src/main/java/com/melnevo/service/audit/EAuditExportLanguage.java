package com.melnevo.service.audit;

import java.util.EnumMap;
import java.util.Map;

/** The languages in which the audit exports write their texts. */
public enum EAuditExportLanguage {

	/** English texts. */
	ENGLISH("Application", "Test", "All", "Metric", "Threshold"),

	/** German texts. */
	GERMAN("Anwendung", "Test", "Gesamt", "Metrik", "Schwellwert");

	/** The texts by their key. */
	private final Map<EAuditMessageKey, String> messages = new EnumMap<>(EAuditMessageKey.class);

	/** Constructor, with the texts in the order of the {@link EAuditMessageKey} constants. */
	EAuditExportLanguage(String... texts) {
		for (EAuditMessageKey key : EAuditMessageKey.values()) {
			messages.put(key, texts[key.ordinal()]);
		}
	}

	/** Returns the text of the given key in this language. */
	public String getMessage(EAuditMessageKey key) {
		return messages.get(key);
	}
}
