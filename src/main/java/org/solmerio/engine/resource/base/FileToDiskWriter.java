package org.solmerio.engine.resource.base;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Writes text elements to files below a temporary directory of the processor (at their uniform
 * paths), for external tools that read files.
 */
public class FileToDiskWriter {

	/** The temporary directory. */
	private CanonicalFile tempDirectory;

	/** Creates the temporary directory. */
	public void init(ISolmeRioProcessorInfo processorInfo) throws SolmeRioException {
		tempDirectory = processorInfo.getTempFile("elements", "");
		if (!tempDirectory.mkdirs() && !tempDirectory.isDirectory()) {
			throw new SolmeRioException("Can't create temporary directory " + tempDirectory);
		}
	}

	/** Returns the temporary directory. */
	public CanonicalFile getTempDirectory() {
		return tempDirectory;
	}

	/** Writes the (unfiltered) content of the element below the directory and returns the file. */
	public File write(ITextElement element) throws SolmeRioException {
		File file = new File(tempDirectory, element.getUniformPath());
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), element.getUnfilteredTextContent().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new SolmeRioException("Can't write " + file, e);
		}
		return file;
	}
}
