package org.solmerio.engine.service.shared;

/** The mime types of service requests and results. */
public enum EMimeType {

	/** Plain text. */
	PLAIN("text/plain"),

	/** JSON. */
	JSON("application/json"),

	/** XML. */
	XML("application/xml"),

	/** HTML. */
	HTML("text/html"),

	/** CSS. */
	CSS("text/css"),

	/** CSV. */
	CSV("text/csv"),

	/** JavaScript. */
	JAVASCRIPT("application/javascript"),

	/** SVG image. */
	SVG("image/svg+xml"),

	/** Icon. */
	ICON("image/x-icon"),

	/** JPEG image. */
	JPEG("image/jpeg"),

	/** ZIP archive. */
	ZIP("application/zip"),

	/** PDF document. */
	PDF("application/pdf"),

	/** Multipart form data. */
	MULTIPART_FORM_DATA("multipart/form-data");

	/** The mime type string. */
	private final String type;

	/** Constructor. */
	private EMimeType(String type) {
		this.type = type;
	}

	/** Returns the mime type string, e.g. {@code application/json}. */
	public String getType() {
		return type;
	}
}
