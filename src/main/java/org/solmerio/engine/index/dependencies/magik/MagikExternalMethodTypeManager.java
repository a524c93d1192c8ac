package org.solmerio.engine.index.dependencies.magik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Knows the types that implement methods outside the analyzed code (e.g. the
 * Magik core library). They are read once from the class path resource
 * {@value #RESOURCE_NAME} beside this class, one "type.method" a line (lines
 * starting with '#' are comments); without the resource no external methods are
 * known.
 */
public class MagikExternalMethodTypeManager {

	/** Name of the resource that lists the external methods. */
	private static final String RESOURCE_NAME = "magik_external_methods.txt";

	/** The singleton instance, created on first use. */
	private static MagikExternalMethodTypeManager instance;

	/** The implementing types by method name. */
	private final SetMap<String, String> typesByMethod = new SetMap<>();

	/** Constructor. */
	private MagikExternalMethodTypeManager() throws SolmeRioException {
		try (InputStream stream = MagikExternalMethodTypeManager.class.getResourceAsStream(RESOURCE_NAME)) {
			if (stream == null) {
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				int dot = line.lastIndexOf('.');
				if (!line.startsWith("#") && dot > 0) {
					typesByMethod.add(line.substring(dot + 1), line.substring(0, dot));
				}
			}
		} catch (IOException e) {
			throw new SolmeRioException("Could not read " + RESOURCE_NAME, e);
		}
	}

	/** Returns the singleton instance. */
	public static synchronized MagikExternalMethodTypeManager getInstance() throws SolmeRioException {
		if (instance == null) {
			instance = new MagikExternalMethodTypeManager();
		}
		return instance;
	}

	/** Returns the external types that implement the method of the given name. */
	public Set<String> getTypesForMethod(String methodName) {
		return typesByMethod.getCollectionOrEmpty(methodName);
	}
}
