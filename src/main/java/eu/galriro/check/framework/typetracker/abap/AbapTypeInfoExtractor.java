/*
 * Reads typed variables out of ABAP declaration entities. Each identifier followed by TYPE or LIKE
 * is recorded with its type word, skipping modifier words such as REF TO or STANDARD TABLE OF.
 * Other entity subtypes yield an empty list.
 */
package eu.galriro.check.framework.typetracker.abap;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extracts the variables of ABAP declarations (<code>DATA name TYPE type.</code>).
 */
public class AbapTypeInfoExtractor implements ITypeInfoExtractor {

	/** The subtypes of the entities declaring variables. */
	public static final Set<String> VARIABLE_DECLARATION_SUBTYPES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("data", "statics", "constants", "class-data", "parameters", "types")));

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		if (!VARIABLE_DECLARATION_SUBTYPES.contains(entity.getSubtype())) {
			return Collections.emptyList();
		}
		List<TypedVariable> variables = new ArrayList<>();
		List<IToken> tokens = entity.includedTokens();
		// Starts at 1 to skip the leading keyword, for example DATA. The bound ensures a token
		// exists after TYPE or LIKE.
		for (int i = 1; i + 2 < tokens.size(); i++) {
			String word = tokens.get(i + 1).getText().toLowerCase();
			if (tokens.get(i).getType().isIdentifier() && (word.equals("type") || word.equals("like"))) {
				int typeIndex = i + 2;
				// For "DATA t TYPE STANDARD TABLE OF mara" this steps past STANDARD, TABLE and OF
				// to mara. It never moves onto the final token.
				while (typeIndex + 1 < tokens.size()
						&& tokens.get(typeIndex).getText().matches("(?i)ref|to|table|of|standard|sorted|hashed")) {
					typeIndex++;
				}
				variables.add(new TypedVariable(tokens.get(i).getText(), tokens.get(typeIndex).getText()));
			}
		}
		return variables;
	}
}
