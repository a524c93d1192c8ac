package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.base.ITextFilter;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.engine.sourcecode.resource.TokenElement;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor provides a scope of token elements based on the delta of
 * a token element content index.
 */
@ASolmeRioProcessor(description = "This processor provides a scope of token elements based on the "
        + "delta of a token element content index.")
public class TokenElementIndexDeltaScope extends ContentIndexInputProcessorBase {

    /**
     * If this is true, non-existing elements will be silently ignored instead
     * of causing an exception.
     */
    @ASolmeRioFieldParameter(parameter = "lenient", attribute = "mode", optional = true, description = "If this is true, non-existing "
            + "elements will be silently ignored instead of causing an exception")
    public boolean lenientMode = false;

    /** {@inheritDoc} */
    @Override
    public ITokenResource process() throws SolmeRioException {
        // The keys come from getDeltaKeys(), so subclasses can change which elements form the
        // scope without touching the conversion logic.
        return createScope(contentIndex, getDeltaKeys(), lenientMode);
    }

    /**
     * Creates a new token resource from the token element infos given by their keys. 
     * 
     * @param contentIndex the index to fetch the elements from
     * @param keys the keys identifying the elements 
     * @param lenient if this is set lenient, list value count does not have to match key list count
     * @return a new virtual token resource consisting of all given elements
     */
    public static ITokenResource createScope(TokenElementIndex contentIndex, List<String> keys, boolean lenient)
            throws StorageException, SolmeRioException {
        // With lenient set, the number of returned values may differ from the number of keys. Null
        // entries in the result are dropped by convertToElements.
        List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(keys, lenient);
        List<ITokenElement> elements = convertToElements(tokenElementInfos);

        // If there are no elements, a named empty container is returned directly and the selector
        // is never run without roots.
        if (elements.isEmpty()) {
            return new TokenContainer("empty");
        }

        // wrap the elements in an artifical resource tree
        TokenResourceSelector selector = new TokenResourceSelector();
        // Each element becomes its own root. The selector then combines them into one virtual
        // resource tree.
        for (IResource resource : elements) {
            selector.addRoot(resource);
        }
        return selector.process();
    }

    /** The default is to use the registered delta. Can be overridden. */
    protected List<String> getDeltaKeys() {
        // Only keys that were added or changed are included. Keys that are unchanged in the delta
        // stay out of the scope.
        return contentDelta.getAddedOrChangedKeysAsStrings();
    }

    /** Reduces the given input paths (files or directories) to just those code files our scanner works on. */
    public static Set<String> reduceToCodePaths(Collection<String> inputPaths) {
        Set<String> result = new HashSet<>();
        for (String path : inputPaths) {
            ELanguage language = ELanguage.fromPath(path);
            // A path is kept only if a language is recognised for it and that language is neither
            // TEXT nor LINE. Directories and unknown extensions are therefore dropped.
            if (language != null && language != ELanguage.TEXT && language != ELanguage.LINE) {
                // Collecting into a set collapses duplicate input paths into one entry.
                result.add(path);
            }
        }
        return result;
    }

    /** Converts a list of {@link TokenElementInfo} objects to {@link ITokenElement} entries, skipping null entries. */
    public static List<ITokenElement> convertToElements(Collection<TokenElementInfo> tokenElementInfos) {
        List<ITokenElement> elements = new ArrayList<>();
        for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
            // Null infos are skipped, so the returned list may be shorter than the input.
            if (tokenElementInfo != null) {
                elements.add(convertToElement(tokenElementInfo));
            }
        }
        return elements;
    }

    /** Converts a new {@link TokenElementInfo} object to an {@link ITokenElement} entry. */
    public static ITokenElement convertToElement(TokenElementInfo tokenElementInfo) {
        return new IndexTokenElement(tokenElementInfo);
    }

    /** Custom implementation of {@link ITokenElement} to work on top of {@link TokenElementInfo} objects. */
    public static final class IndexTokenElement extends TokenElement {

        /** The initialized token element info. */
        private final TokenElementInfo tokenElementInfo;

        /** Constructor. */
        public IndexTokenElement(TokenElementInfo tokenElementInfo) {
            // Content, language and filter deletions all come from the stored info, so the element
            // is built without reading a file.
            super(new TokenElementInfoContentAccessor(tokenElementInfo), FileSystemUtils.UTF8_CHARSET,
                    tokenElementInfo.getLanguage(), new TokenElementInfoTextFilter(tokenElementInfo));
            this.tokenElementInfo = tokenElementInfo;
        }

        /** The clone copy constructor. */
        protected IndexTokenElement(IndexTokenElement other) throws DeepCloneException {
            super(other);

            // The clone shares the same info instance with the original; the info is not
            // deep-copied.
            tokenElementInfo = other.tokenElementInfo;
        }

        /** {@inheritDoc} */
        public String getUnfilteredTextContent() {
            return tokenElementInfo.getText();
        }

        /** {@inheritDoc} */
        public UnmodifiableList<IToken> getTokens(ISolmeRioLogger logger) {
            // Tokens are served from the stored info instead of being rescanned, so the logger is
            // not used.
            return tokenElementInfo.getTokens();
        }

        /** {@inheritDoc} */
        public UnmodifiableList<ShallowEntity> getShallowEntities(ISolmeRioLogger logger) {
            return tokenElementInfo.getShallowEntities();
        }

        /** {@inheritDoc} */
        public UnmodifiableList<TokenElementDetailBase> getDetails() {
            return tokenElementInfo.getDetails();
        }

        /** {@inheritDoc} */
        @Override
        public TokenElement deepClone() throws DeepCloneException {
            return new IndexTokenElement(this);
        }
    }

    /** Filter based on content of {@link TokenElementInfo}. */
    public static final class TokenElementInfoTextFilter implements ITextFilter {

        /** The pre-set deletions. */
        private final List<Deletion> deletions;

        /** Constructor. */
        public TokenElementInfoTextFilter(TokenElementInfo tokenElementInfo) {
            // The deletions are captured once and returned for every call, whatever text or path
            // is passed in.
            this.deletions = tokenElementInfo.getFilterDeletions();
        }

        /** {@inheritDoc} */
        public List<Deletion> getDeletions(String original, String uniformPath) {
            // This is the same list instance on every call, so callers share it.
            return deletions;
        }

    }

    /** Accesses relevant content of {@link TokenElementInfo} elements. */
    public static final class TokenElementInfoContentAccessor implements IContentAccessor {

        /** The token element info to access. */
        private final BasicTokenElementInfo tokenElementInfo;

        /** Constructor. */
        public TokenElementInfoContentAccessor(BasicTokenElementInfo tokenElementInfo) {
            this.tokenElementInfo = tokenElementInfo;
        }

        /** {@inheritDoc} */
        public String getUniformPath() {
            return tokenElementInfo.getUniformPath();
        }

        /** {@inheritDoc} */
        public String getLocation() {
            // There is no separate physical location, so the uniform path is reused as the
            // location.
            return tokenElementInfo.getUniformPath();
        }

        /** {@inheritDoc} */
        @Override
        public byte[] getContent() {
            return StringUtils.stringToBytes(tokenElementInfo.getText());
        }

        /** {@inheritDoc} */
        public IContentAccessor createRelative(String path) {
            // There is no file system behind this accessor, so relative resolution is not
            // possible.
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public String createRelativeUniformPath(String path) {
            throw new UnsupportedOperationException();
        }
    }

}
