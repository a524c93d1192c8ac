package com.melnevo.service.badge;

import com.melnevo.service.BundleContext;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Creates SVG from the certain badge template with data object provided. */
public abstract class BadgeCreatorBase<T> {
	/** Pattern used for finding placeholders in SVG templates. */
	private static final Pattern PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

	/**
	 * This map holds the replacements for the placeholders of the svg Templates.
	 */
	private static final Map<String, String> PLACEHOLDER_REPLACEMENTS_MAP = new HashMap<>();

	/**
	 * The SVG template to be used by this instance.
	 * 
	 */
	private File svgImage;

	/** Font to use for size calculations. */
	/* package */static Font font = loadFont();

	/** Loads a font that is used for calculating the text size. */
	private static Font loadFont() {
		Set<String> availableFontNames = new HashSet<>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAvailableFontFamilyNames()));
		List<String> desiredFontNames = Arrays.asList("DejaVu Sans", "Verdana", "Geneva");

		for (String desiredFontName : desiredFontNames) {
			if (availableFontNames.contains(desiredFontName)) {
				return new Font(desiredFontName, Font.PLAIN, 12);
			}
		}

		return new Font("SansSerif", Font.PLAIN, 12);
	}

	/**
	 * @param dataObject
	 *            data object with the real values to build the SVG.
	 * @return returns the String of the finished SVG image.
	 */
	public String createBadge(T dataObject) throws IOException {
		synchronized (BadgeCreatorBase.PLACEHOLDER_REPLACEMENTS_MAP) {
			svgImage = BundleContext.getInstance().getResourceAsFile(getTemplateName(dataObject));
			BadgeCreatorBase.PLACEHOLDER_REPLACEMENTS_MAP.clear();
			putPlaceholderValues(dataObject);
			return replacePlaceholders();
		}
	}

	/**
	 * Puts the placeholder value into
	 * {@link BadgeCreatorBase#PLACEHOLDER_REPLACEMENTS_MAP}.
	 * 
	 * @param placeholder
	 *            placeholder
	 * @param value
	 *            value that is placed in the generated svg template.
	 * 
	 */
	protected void putPlaceholderValue(String placeholder, String value) {
		BadgeCreatorBase.PLACEHOLDER_REPLACEMENTS_MAP.put(placeholder, value);
	}

	/**
	 * Replaces all the placeholder in the svg template with their values in
	 * {@link BadgeCreatorBase#PLACEHOLDER_REPLACEMENTS_MAP}.
	 * 
	 * @return String of a svg image where all placeholder are replaced.
	 * 
	 */
	protected String replacePlaceholders() throws IOException {
		String svgImageStr = FileSystemUtils.readFile(svgImage);
		Matcher matcher = BadgeCreatorBase.PATTERN.matcher(svgImageStr);
		StringBuffer replacedSvg = new StringBuffer();
		while (matcher.find()) {
			String replacement = "";
			if (BadgeCreatorBase.PLACEHOLDER_REPLACEMENTS_MAP.containsKey(matcher.group(1))) {
				replacement = BadgeCreatorBase.PLACEHOLDER_REPLACEMENTS_MAP.get(matcher.group(1));
			}
			// values are inserted literally, so '$' and '\' must not be interpreted
			matcher.appendReplacement(replacedSvg, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(replacedSvg);
		return replacedSvg.toString();

	}

	/**
	 * Puts the data object&#39;s real values into
	 * {@link BadgeCreatorBase#PLACEHOLDER_REPLACEMENTS_MAP} which replace the
	 * placeholders in the svg template.
	 * 
	 * @param dataObject
	 *            data object with the real values to build the SVG.
	 * 
	 */
	protected abstract void putPlaceholderValues(T dataObject);

	/** Returns the name of the SVG template resource for the given data object. */
	protected abstract String getTemplateName(T dataObject);

	protected static int computeTextWidth(String text) {
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		Rectangle2D textRectangle = font.getStringBounds(text, frc);
		return (int) Math.ceil(textRectangle.getWidth());
	}

	protected static String svgRectanglePath(int startX, int width) {
		return "M" + startX + " 0 h" + width + " v20 h-" + width + " z";
	}
}
