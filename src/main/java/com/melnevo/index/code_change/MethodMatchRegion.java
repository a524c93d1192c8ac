package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.TokenUtils;

import java.security.MessageDigest;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A region (method) containing additional information about the method (params,
 * method name) at the time of its creation.
 */
public class MethodMatchRegion extends MatchRegion {

    private static final long serialVersionUID = 4788766517757689604L;

    /** A namespace segment separator in unique identifiers of methods */
    private final static char NAMESPACE_SEPARATOR = '#';

    /**
     * The method's name without namespace and params. This is stored separately
     * for ease of display.
     */
    protected final String simpleName;

    /**
     * The method container's name. For example this would be the class name for
     * a method within a class.
     */
    protected final String parentName;

    /** The method's parameters at time of creation */
    private final List<TypedVariable> parameters;

    /** Whether this method has nested classes, lambdas, or something similar */
    protected final boolean hasChildren;

    /** The hash code of the parameters */
    private final String parameterHash;

    /** Constructor for creating methods matching a specific entity. */
    public MethodMatchRegion(long timestamp, TokenElementInfo elementInfo, ShallowEntity entity, int[] entityPath, String originPath, ILogger logger) {
        super(entity.getStartOffset(), entity.getEndOffset(), timestamp, elementInfo, originPath);

        // The id stays the same when the region moves within the file, because it is built from
        // entity type, enclosing names, name and start tokens, not from offsets.
        this.id = getIdFromEntity(entity);
        this.simpleName = getSimpleNameFromEntity(entity);
        this.parentName = getParentNameFromEntity(entity);
        this.parameters = getParametersFromEntity(elementInfo, entity, logger);
        // The content must be assigned before the content hash is calculated from it.
        this.content = new MethodMatchRegionContent(entity, entityPath, elementInfo.getLanguage());
        this.contentHash = content.calculateContentHash();
        this.hasChildren = entity.hasChildren();
        this.parameterHash = getParameterHash(parameters);
    }

    private static String getParameterHash(List<TypedVariable> parameters) {
        // The digest depends on parameter order. A region without parameters, including every
        // region in a language without type info extraction, gets the digest of no input.
        MessageDigest digest = Digester.getMD5();
        // Type names and name of parameters
        for (int i = 0; i < parameters.size(); i++) {
            digest.update(StringUtils.stringToBytes(parameters.get(i).getTypeName()));
            digest.update(StringUtils.stringToBytes(parameters.get(i).getVariableName()));
        }

        return Digester.createMD5Digest(digest.digest());
    }

    private static String getIdFromEntity(ShallowEntity entity) {
        StringBuilder methodId = new StringBuilder();

        // Entity type and namespace hierarchy
        methodId.append(entity.getType());
        // The parent names are prepended, so the outermost parent comes first. For example, a
        // method in class B nested in class A yields "A#B#".
        String parentECanonicalName = "";
        ShallowEntity parent = entity.getParent();
        
        while (parent != null) {
            parentECanonicalName = parent.getName() + NAMESPACE_SEPARATOR + parentECanonicalName;
            parent = parent.getParent();
        }
        methodId.append(parentECanonicalName);
        
        // Entity name
        if (entity.getSubtype() != null) {
            // Subtype and name are appended without separators and are skipped when null.
            methodId.append(entity.getSubtype());
        }
        if (entity.getName() != null) {
            methodId.append(entity.getName());
        }

        // Start tokens of the entity, lower-cased for case-insensitive languages
        for (IToken token : entity.ownStartTokens()) {
            // In case-insensitive languages the tokens are lower-cased, so a change that only
            // alters case keeps the same id. Token types listed as always case sensitive are kept
            // as they are.
            if (token.getLanguage().isCaseSensitive() || TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token.getType())) {
                methodId.append(token.getText());
            } else {
                methodId.append(token.getText().toLowerCase());
            }
        }

        return methodId.toString();
    }

    private static String getSimpleNameFromEntity(ShallowEntity entity) {
        // Without a name the subtype is used; this can also be null. Any "/" in a name is replaced
        // by "!".
        if (entity.getName() == null) {
            return entity.getSubtype();
        }

        // Replace "/" with "!"
        return entity.getName().replace("/", "!");
    }

    private static String getParentNameFromEntity(ShallowEntity entity) {
        if (entity.getParent() == null) {
            // Top-level entities report the entire-file region as their parent, matching
            // MatchRegion.getParentName().
            return ENTIRE_FILE_ID;
        } else {
            return entity.getParent().getName();
        }
    }

    private static List<TypedVariable> getParametersFromEntity(TokenElementInfo elementInfo, ShallowEntity entity, ILogger logger) {
        // Unsupported languages get an empty parameter list instead of an extraction attempt.
        if (!TypeInfoExtractorFactory.supportsLanguage(elementInfo.getLanguage())) {
            return CollectionUtils.emptyList();
        }
        return TypeInfoExtractorFactory.getTypeInfoExtractor(elementInfo.getLanguage(), elementInfo.getShallowEntities(), logger)
                .extract(entity);
    }

    @Override
    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public String getParentName() {
        return parentName;
    }

    public List<TypedVariable> getParameters() {
        return parameters;
    }

    @Override
    public MethodMatchRegionContent getContent() {
        // The constructor always stores a MethodMatchRegionContent. Content assigned later through
        // setContent() must be of that type too, or this cast fails.
        return (MethodMatchRegionContent) content;
    }

    /** Whether this method has nested classes, lambdas, or something similar */
    public boolean hasChildren() {
        return hasChildren;
    }

    /** Gets the parameter hash for the method */
    public String getParameterHash() {
        return parameterHash;
    }

}
