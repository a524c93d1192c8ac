package org.solmerio.engine.resource.scope.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Content accessor for an entry of a ZIP file.
 */
public class ZipEntryContentAccessor implements IContentAccessor {

	/** The ZIP file. */
	private final File zipFile;

	/** The name of the entry. */
	private final String entryName;

	/** The uniform path of the entry. */
	private final String uniformPath;

	/** Constructor. */
	public ZipEntryContentAccessor(File zipFile, String entryName, String uniformPath) {
		this.zipFile = zipFile;
		this.entryName = entryName;
		this.uniformPath = uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the location: the ZIP file's path, '!' and the entry name. */
	@Override
	public String getLocation() {
		return zipFile.getPath() + "!" + entryName;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() throws SolmeRioException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				throw new SolmeRioException("No entry " + entryName + " in " + zipFile);
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			throw new SolmeRioException("Can't read " + getLocation(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IContentAccessor createRelative(String relativePath) {
		String relativeEntry = UniformPathUtils.resolveRelativePath(entryName, relativePath);
		return new ZipEntryContentAccessor(zipFile, relativeEntry, createRelativeUniformPath(relativePath));
	}

	/** {@inheritDoc} */
	@Override
	public String createRelativeUniformPath(String relativePath) {
		return UniformPathUtils.resolveRelativePath(uniformPath, relativePath);
	}
}
