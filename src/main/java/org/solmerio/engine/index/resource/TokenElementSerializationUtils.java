package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Utilities for writing and reading {@link TokenElementInfo} instances to and from a byte array.
 */
public class TokenElementSerializationUtils {

    /**
     * Special value of the offset for invalid offsets, which is used for
     * tokens whose text is written explicitly and for tokens that only exist
     * in the shallow parser token list.
     */
    private static final int INVALID_OFFSET = -1;

    /**
     * Special value in the variable-size integer encoding signaling a short.
     */
    private static final int SHORT_MARKER = -2;

    /**
     * Special value in the variable-size integer encoding signaling an int.
     */
    private static final int INT_MARKER = -3;

    /** Serializes the given {@link TokenElementInfo} to a byte array. */
    public static byte[] serializeTokenElementInfo(TokenElementInfo tokenElementInfo) throws StorageException {
        // Layout of the byte array, in order: uniform path, language, unfiltered text, deletions,
        // details, scanner tokens, shallow-entity tokens, string pool, entity tree.
        // readTokenElementInfo must read the fields in exactly this order.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos)) {

            writeTokenElementInfo(tokenElementInfo, dos);
            // Flushing before toByteArray makes sure every byte written through dos has reached
            // bos.
            dos.flush();
            return bos.toByteArray();
        } catch (IOException exception) {
            // I/O failures, including writeUTF rejecting strings longer than 65535 encoded bytes,
            // are reported as StorageException.
            throw new StorageException(exception);
        }
    }

    /** Writes all properties of the {@link TokenElementInfo}. */
    private static void writeTokenElementInfo(TokenElementInfo tokenElementInfo, DataOutputStream dos)
            throws IOException, StorageException {
        dos.writeUTF(tokenElementInfo.getUniformPath());
        // Only the enum ordinal is stored, in a single byte. Reordering ELanguage makes previously
        // stored data decode to the wrong language.
        dos.writeByte(tokenElementInfo.getLanguage().ordinal());

        // The text is written as a nested object, as writeUTF rejects texts of more than 65535 bytes.
        writeSerializable(tokenElementInfo.getText(), dos);
        // Token offsets refer to the filtered text. The reader rebuilds the same filtered text
        // from the same deletions, which lets token texts be recovered by substring.
        String filteredString = tokenElementInfo.getText();
        if (!tokenElementInfo.getFilterDeletions().isEmpty()) {
            StringOffsetTransformer stringTransformer = new StringOffsetTransformer(
                    tokenElementInfo.getFilterDeletions());
            filteredString = stringTransformer.filterString(filteredString);
        }
        writeSerializable(tokenElementInfo.getFilterDeletions(), dos);
        writeSerializable(tokenElementInfo.getDetails(), dos);
        writeTokens(tokenElementInfo.getUniformPath(), filteredString, tokenElementInfo.getTokens(), dos);
        // All entities share one token list, which may contain tokens that are not in the scanner
        // list.
        List<IToken> shallowParserTokens = extractTokens(tokenElementInfo.getShallowEntities());
        writeShallowEntityTokens(tokenElementInfo.getTokens(), tokenElementInfo.getUniformPath(), filteredString,
                shallowParserTokens, dos);
        // The pool must be written after the shallow-entity tokens, because the reader seeds its
        // pool from those tokens.
        Map<String, Integer> stringPool = writeShallowEntityStringPool(tokenElementInfo.getShallowEntities(),
                shallowParserTokens, dos);
        writeShallowEntities(tokenElementInfo.getShallowEntities(), stringPool, dos);
    }

    /**
     * Writes out the required contents of a string pool for writing the names
     * and types of the shallow entities later. Returns a map to translate from
     * string to integer (for indexing into the string pool).
     */
    private static Map<String, Integer> writeShallowEntityStringPool(
            UnmodifiableList<ShallowEntity> shallowEntities, List<IToken> shallowParserTokens, DataOutputStream dos)
            throws IOException {

        // string pool is the list of all names and subtypes in the entity
        // tree. index 0 is null
        Map<String, Integer> stringPool = new HashMap<>();
        // Index 0 stands for null, so an entity with no subtype or name still maps to a pool
        // index.
        stringPool.put(null, 0);

        // the token texts are part of the pool, but need not be written, as
        // the reader can reconstruct them from the tokens
        for (IToken token : shallowParserTokens) {
            // Token texts get indices in token order, skipping repeats. readEntityStringPool
            // rebuilds the identical numbering from the same token list, so these entries never
            // need to be written.
            stringPool.putIfAbsent(token.getText(), stringPool.size());
        }

        // collect the subtypes and names not yet contained in the pool
        List<String> names = new ArrayList<>();
        for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.listAllEntities(shallowEntities)) {
            insertIntoStringPool(shallowEntity.getSubtype(), stringPool, names);
            insertIntoStringPool(shallowEntity.getName(), stringPool, names);
        }

        // only the additional strings are written out
        dos.writeInt(names.size());
        for (String string : names) {
            dos.writeUTF(string);
        }
        return stringPool;
    }

    /**
     * Inserts the given item into the string/integer pool. If it is not yet
     * contained, it is also added to the names list.
     */
    private static void insertIntoStringPool(String string, Map<String, Integer> stringPool, List<String> names) {
        if (stringPool.containsKey(string)) {
            return;
        }
        names.add(string);
        stringPool.put(string, stringPool.size());
    }

    /** Writes the list of tokens into the output stream. */
    private static void writeTokens(String uniformPath, String filteredContent, List<IToken> tokens,
            DataOutputStream dos) throws IOException {
        // The reader derives the same flag from the same filtered text, so no width marker is
        // stored. For example, a 1000-character text uses 2-byte offsets.
        boolean canUseShort = canUseShortOffsets(filteredContent);
        writeOffset(tokens.size(), dos, canUseShort);
        for (IToken token : tokens) {
            writeToken(token, uniformPath, filteredContent, dos, canUseShort);
        }
    }

    /** Writes a single token. */
    private static void writeToken(IToken token, String uniformPath, String filteredContent, DataOutputStream dos,
            boolean canUseShort) throws IOException, AssertionError {
        dos.writeByte(token.getLanguage().ordinal());
        // The token type ordinal is stored as a short and read back by indexing ALL_TOKEN_TYPES,
        // so the enum order must stay stable.
        dos.writeShort(token.getType().ordinal());
        writeOffset(token.getOffset(), dos, canUseShort);
        writeOffset(token.getLineNumber(), dos, canUseShort);

        // we write the text of the token only if this is not the same string
        // that we would read from the filteredContent
        String extractedText = filteredContent.substring(token.getOffset(),
                token.getOffset() + token.getText().length());
        if (token.getText().equals(extractedText)) {
            writeOffset(token.getText().length(), dos, canUseShort);
        } else {
            // A length of INVALID_OFFSET tells readToken that a UTF string follows instead of the
            // text being taken from the content.
            writeOffset(INVALID_OFFSET, dos, canUseShort);
            dos.writeUTF(token.getText());
        }

        // The reader recreates every token with uniformPath as its origin, so a different origin
        // would not survive a round trip.
        CCSMAssert.isTrue(token.getOriginId().equals(uniformPath), "Token origin should match uniform path!");
    }

    /**
     * Writes out the token list used by the shallow entities. This is encoded
     * by referencing the tokens from the scanner token list with start and end
     * index. Tokens that are not part of the scanner token list are written
     * individually, preceded by an invalid offset.
     */
    private static void writeShallowEntityTokens(List<IToken> tokenList, String uniformPath, String filteredContent,
            List<IToken> shallowParserTokens, DataOutputStream dos) throws IOException {

        boolean canUseShort = canUseShortOffsets(filteredContent);
        writeOffset(shallowParserTokens.size(), dos, canUseShort);

        // Tokens are matched by identity, not equals, because only the exact scanner token
        // instances may be encoded as index ranges.
        Map<IToken, Integer> tokenToIndex = new IdentityHashMap<>();
        for (int i = 0; i < tokenList.size(); ++i) {
            tokenToIndex.put(tokenList.get(i), i);
        }

        // The start/end pair holds the current open run of consecutive scanner indices. End below
        // start means no run is open.
        int startTokenIndex = 0;
        int endTokenIndex = -1;
        for (IToken token : shallowParserTokens) {
            Integer index = tokenToIndex.get(token);

            // handle tokens of the shallow entity token list
            if (index != null) {
                // Consecutive indices extend the run. For example, shallow tokens at scanner
                // indices 0,1,2, one extra token, then 5,6 are written as (0,2), -1 plus the
                // token, (5,6).
                if (index == endTokenIndex + 1) {
                    ++endTokenIndex;
                } else {
                    flushStartEnd(startTokenIndex, endTokenIndex, dos, canUseShort);
                    startTokenIndex = endTokenIndex = index;
                }
                continue;
            }

            // leftover token from the shallow parser
            flushStartEnd(startTokenIndex, endTokenIndex, dos, canUseShort);
            endTokenIndex = -1;
            // This marker cannot be mistaken for a range start, because scanner indices are never
            // negative.
            writeOffset(-1, dos, canUseShort);
            writeToken(token, uniformPath, filteredContent, dos, canUseShort);
        }

        // end last open range
        flushStartEnd(startTokenIndex, endTokenIndex, dos, canUseShort);
    }

    /**
     * Writes a start/end index and assumes that if there is no proper range
     * given, it should be skipped.
     */
    private static void flushStartEnd(int startTokenIndex, int endTokenIndex, DataOutputStream dos, boolean canUseShort)
            throws IOException {
        // An empty run (end below start) writes nothing, so the writer can flush without first
        // checking for an open run.
        if (endTokenIndex < startTokenIndex) {
            return;
        }
        writeOffset(startTokenIndex, dos, canUseShort);
        writeOffset(endTokenIndex, dos, canUseShort);
    }

    /** Extracts the scanner token list. */
    private static List<IToken> extractTokens(List<ShallowEntity> shallowEntities) {
        if (shallowEntities.isEmpty()) {
            return Collections.emptyList();
        }

        // retrieve the token list from the first entity
        List<IToken> result = shallowEntities.get(0).getAllTokens();

        // check if every token list is the same (just to be sure)
        for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(shallowEntities)) {
            // This is a reference comparison. Every entity must use the very same list instance as
            // the first one.
            CCSMAssert.isTrue(entity.getAllTokens() == result, "Expected all token lists to be same!");
        }

        return result;
    }

    /**
     * Writes the shallow entity tree for the given list of entities.
     */
    private static void writeShallowEntities(List<ShallowEntity> shallowEntities, Map<String, Integer> stringPool,
            DataOutputStream dos) throws IOException {
        writeSmallNumber(shallowEntities.size(), dos);
        for (ShallowEntity shallowEntity : shallowEntities) {
            writeShallowEntity(shallowEntity, stringPool, dos);
        }
    }

    /** Writes the shallow entity tree for the given entity. */
    private static void writeShallowEntity(ShallowEntity shallowEntity, Map<String, Integer> stringPool,
            DataOutputStream dos) throws IOException {
        dos.writeByte(shallowEntity.getType().ordinal());
        // The reader picks the same width by comparing its rebuilt pool size against
        // Short.MAX_VALUE, so the two sizes must match.
        if (stringPool.size() < Short.MAX_VALUE) {
            dos.writeShort(stringPool.get(shallowEntity.getSubtype()));
            dos.writeShort(stringPool.get(shallowEntity.getName()));
        } else {
            dos.writeInt(stringPool.get(shallowEntity.getSubtype()));
            dos.writeInt(stringPool.get(shallowEntity.getName()));
        }

        // The width depends on the size of the shared token list. The reader tests the same list,
        // shallowEntityTokens, to choose the same width.
        if (shallowEntity.getAllTokens().size() < Short.MAX_VALUE) {
            dos.writeShort(shallowEntity.getStartTokenIndex());
            dos.writeShort(shallowEntity.getEndTokenIndex());
        } else {
            dos.writeInt(shallowEntity.getStartTokenIndex());
            dos.writeInt(shallowEntity.getEndTokenIndex());
        }

        int flags = 0;
        if (shallowEntity.isCompleted()) {
            // Bit 0 holds completed and bit 1 holds continued, matching the masks in
            // readShallowEntity.
            flags |= 1;
        }
        if (shallowEntity.isContinued()) {
            flags |= 1 << 1;
        }
        dos.writeByte(flags);

        // Children are written depth-first right after their parent, with their own count prefix.
        writeShallowEntities(shallowEntity.getChildren(), stringPool, dos);
    }

    /** Writes a serializable object into a nested byte array of the output stream. */
    private static void writeSerializable(Serializable object, DataOutputStream dos)
            throws StorageException, IOException {
        byte[] serializedObject = StorageUtils.serialize(object);
        // The length prefix tells readSerializable exactly how many bytes belong to the nested
        // object.
        dos.writeInt(serializedObject.length);
        dos.write(serializedObject);
    }

    /** Checks if the file is shorter than 32k characters, in which case we can write 2 byte offsets. */
    private static boolean canUseShortOffsets(String filteredContent) {
        // Offsets, line numbers, token lengths and token counts all use this width. The limit is
        // the character count of the filtered text.
        return filteredContent.length() < Short.MAX_VALUE;
    }

    /** Writes a short or int depending on the canUseShort value. */
    private static void writeOffset(int offset, DataOutputStream dos, boolean canUseShort) throws IOException {
        if (canUseShort) {
            CCSMAssert.isTrue(offset <= Short.MAX_VALUE, "Expected short offset to fit into short data type!");
            dos.writeShort(offset);
        } else {
            dos.writeInt(offset);
        }
    }

    /**
     * Performs efficient encoding of integers, by writing a single byte, or a
     * marker byte followed by either a short or an int if the value is too
     * large.
     */
    private static void writeSmallNumber(int number, DataOutputStream dos) throws IOException {
        // For example, 5 takes 1 byte, 300 takes 3 bytes (marker plus short), and 40000 takes 5
        // bytes (marker plus int). Because the markers are negative, they never collide with a
        // non-negative count below 127.
        if (number < Byte.MAX_VALUE) {
            dos.writeByte(number);
        } else if (number < Short.MAX_VALUE) {
            dos.writeByte(SHORT_MARKER);
            dos.writeShort(number);
        } else {
            dos.writeByte(INT_MARKER);
            dos.writeInt(number);
        }
    }

    /** Deserializes the given {@link TokenElementInfo}. */
    public static TokenElementInfo deserializeTokenElementInfo(byte[] data) throws StorageException {
        try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
            return readTokenElementInfo(din);
        } catch (IOException exception) {
            throw new StorageException(exception);
        }
    }

    /** Reads a single token element into a new {@link TokenElementInfo} object. */
    private static TokenElementInfo readTokenElementInfo(DataInputStream din) throws IOException, StorageException {
        String uniformPath = din.readUTF();
        // This reverses writeTokenElementInfo in the same field order. The language byte is an
        // index into the cached enum array.
        ELanguage language = ALL_LANGUAGES[din.readByte()];
        String unfilteredText = (String) readSerializable(din);
        List<Deletion> filterDeletions = (List<Deletion>) readSerializable(din);
        Collection<TokenElementDetailBase> details = (Collection<TokenElementDetailBase>) readSerializable(din);
        String filteredText = unfilteredText;
        // The filtered text is rebuilt exactly as the writer built it, so token offsets and
        // substring extraction line up.
        if (!filterDeletions.isEmpty()) {
            StringOffsetTransformer stringTransformer = new StringOffsetTransformer(filterDeletions);
            filteredText = stringTransformer.filterString(unfilteredText);
        }

        List<IToken> scannerTokens = readTokens(uniformPath, filteredText, din);
        List<IToken> shallowEntityTokens = readShallowEntityTokens(scannerTokens, uniformPath, filteredText, din);
        List<String> stringPool = readEntityStringPool(shallowEntityTokens, din);
        List<ShallowEntity> entities = readShallowEntities(din, shallowEntityTokens, stringPool);

        return new TokenElementInfo(uniformPath, language, unfilteredText, filterDeletions, details, scannerTokens,
                entities);
    }

    /** Reads the list of subtypes and names of the shallow entities. */
    private static List<String> readEntityStringPool(List<IToken> shallowEntityTokens, DataInputStream din)
            throws IOException {
        List<String> stringPool = new ArrayList<>();
        // This mirrors writeShallowEntityStringPool: null at index 0, then distinct token texts in
        // token order, then the explicitly written names.
        stringPool.add(null);
        Set<String> contained = new HashSet<>();
        contained.add(null);

        for (IToken token : shallowEntityTokens) {
            if (contained.add(token.getText())) {
                stringPool.add(token.getText());
            }
        }

        int size = din.readInt();
        for (int i = 0; i < size; ++i) {
            stringPool.add(din.readUTF());
        }
        return stringPool;
    }

    /** Reads a list of {@link ShallowEntity} objects. */
    private static List<ShallowEntity> readShallowEntities(DataInputStream din, List<IToken> tokens,
            List<String> stringPool) throws IOException {
        List<ShallowEntity> result = new ArrayList<>();
        int size = readSmallNumber(din);
        for (int i = 0; i < size; ++i) {
            result.add(readShallowEntity(din, tokens, stringPool));
        }
        return result;
    }

    /** Reads a single {@link ShallowEntity}. */
    private static ShallowEntity readShallowEntity(DataInputStream din, List<IToken> tokens, List<String> stringPool)
            throws IOException {
        EShallowEntityType type = ALL_ENTITY_TYPES[din.readByte()];
        String subtype;
        String name;
        if (stringPool.size() < Short.MAX_VALUE) {
            subtype = stringPool.get(din.readShort());
            name = stringPool.get(din.readShort());
        } else {
            subtype = stringPool.get(din.readInt());
            name = stringPool.get(din.readInt());
        }

        int startTokenIndex;
        int endTokenIndex;
        if (tokens.size() < Short.MAX_VALUE) {
            startTokenIndex = din.readShort();
            endTokenIndex = din.readShort();
        } else {
            startTokenIndex = din.readInt();
            endTokenIndex = din.readInt();
        }

        int flags = din.readByte();
        boolean completed = (flags & 1) != 0;
        boolean continued = (flags & (1 << 1)) != 0;

        List<ShallowEntity> children = readShallowEntities(din, tokens, stringPool);

        return new ShallowEntity(type, subtype, name, tokens, startTokenIndex, endTokenIndex, completed, continued,
                children);
    }

    /**
     * Reads the list of shallow entity tokens, these are tokens produced by the
     * scanner, plus some additional tokens added in during shallow parsing.
     */
    private static List<IToken> readShallowEntityTokens(List<IToken> scannerTokens, String uniformPath,
            String filteredText, DataInputStream din) throws IOException {
        boolean canUseShort = canUseShortOffsets(filteredText);
        int size = readOffset(din, canUseShort);

        List<IToken> result = new ArrayList<>();
        // Each step adds either one explicit token or a whole inclusive range, until the recorded
        // token count is reached.
        while (result.size() < size) {
            int startIndex = readOffset(din, canUseShort);
            if (startIndex == INVALID_OFFSET) {
                result.add(readToken(uniformPath, filteredText, din, canUseShort));
            } else {
                int endIndex = readOffset(din, canUseShort);
                // subList has an exclusive end, while the stored end index is inclusive, hence the
                // +1.
                result.addAll(scannerTokens.subList(startIndex, endIndex + 1));
            }
        }
        return result;
    }

    /** Reads the list of scanner tokens. */
    private static List<IToken> readTokens(String uniformPath, String filteredText, DataInputStream din)
            throws IOException {
        List<IToken> result = new ArrayList<>();
        boolean canUseShort = canUseShortOffsets(filteredText);
        int size = readOffset(din, canUseShort);
        for (int i = 0; i < size; ++i) {
            result.add(readToken(uniformPath, filteredText, din, canUseShort));
        }
        return result;
    }

    /** Reads a single {@link IToken}. */
    private static IToken readToken(String uniformPath, String filteredText, DataInputStream din, boolean canUseShort)
            throws IOException {
        ELanguage language = ALL_LANGUAGES[din.readByte()];
        ETokenType type = ALL_TOKEN_TYPES[din.readShort()];
        int offset = readOffset(din, canUseShort);
        int lineNumber = readOffset(din, canUseShort);
        int textLength = readOffset(din, canUseShort);

        String tokenText;
        if (textLength == INVALID_OFFSET) {
            tokenText = din.readUTF();
        } else {
            // The text is taken from the rebuilt filtered content at the stored offset and length,
            // the reverse of the equality check in writeToken.
            tokenText = filteredText.substring(offset, offset + textLength);
        }
        return language.createToken(type, offset, lineNumber, tokenText, uniformPath);
    }

    /** Reads a short or int depending on the canUseShort mode. */
    private static int readOffset(DataInputStream din, boolean canUseShort) throws IOException {
        int offset;
        if (canUseShort) {
            offset = din.readShort();
        } else {
            offset = din.readInt();
        }
        return offset;
    }

    /**
     * Read a serialized object from the input stream.
     *
     * @see #writeSerializable(Serializable, DataOutputStream)
     */
    private static Object readSerializable(DataInputStream din) throws EOFException, IOException, StorageException {
        int serializeLength = din.readInt();
        byte[] serializedObject = new byte[serializeLength];
        // The nested object is read with exactly the number of bytes written by writeSerializable.
        FileSystemUtils.safeRead(din, serializedObject);
        return StorageUtils.deserialize(serializedObject);
    }

    /** Reads a variable-size number. */
    private static int readSmallNumber(DataInputStream din) throws IOException {
        int firstByte = din.readByte();
        // A first byte that is not a marker is the number itself, as written by writeSmallNumber.
        if (firstByte == INT_MARKER) {
            return din.readInt();
        } else if (firstByte == SHORT_MARKER) {
            return din.readShort();
        }
        return firstByte;
    }

    /** The cached all entity types, for faster lookup. */
    private static final EShallowEntityType[] ALL_ENTITY_TYPES = EShallowEntityType.values();

    /** Cached list of all {@link ELanguage} values. */
    private static final ELanguage[] ALL_LANGUAGES = ELanguage.values();

    /**
     * The cached all token types.
     */
    private static final ETokenType[] ALL_TOKEN_TYPES = ETokenType.values();
}
