package eu.galriro.check.clike;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether class attributes are listed before its methods, e.g., constructors, in the class body.
 */
@ACheck(
    name = "Order of class members", 
    description = "In a class, member variables should be declared before member methods.", 
    groupName = "Bad practice", 
    languages = {ELanguage.GOSU, ELanguage.JAVA, ELanguage.CPP, ELanguage.CS}, 
    parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ClassMembersBeforeMethodsCheck extends CheckImplementationBase {

	@ACheckOption(name = "Exemption: constructors", 
	    description = "Constructors can be in front of class members")
	private boolean exemptConstructors = false;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> classEntities = select("//TYPE[subtype('class')]");

		for (ShallowEntity classEntity : classEntities) {

			// C++ members are grouped in access sections, so the order is checked per section. An
			// attribute below a method in a later section is not reported.
			if (context.getLanguage().equals(ELanguage.CPP)) {
				checkMemberOrderForCpp(classEntity);
			} else {
				checkMemberOrder(select(classEntity, "./ATTRIBUTE | ./METHOD"));
			}

		}
	}

	/**
	 * Checks whether only attributes are listed before any method in the list of {@code entities}.
	 */
	private void checkMemberOrder(List<ShallowEntity> entities) throws CheckException {
		// Attributes before the first method are accepted. Every attribute after it gets its own
		// finding.
		boolean methodDefinitionStarted = false;
		for (ShallowEntity entity : entities) {
			// An exempted constructor is skipped entirely: it neither opens the method region nor
			// is reported.
			if (exemptConstructors && entity.getSubtype().equals("constructor")) {
				continue;
			}
			if (!methodDefinitionStarted && entity.getType().equals(EShallowEntityType.METHOD)) {
				methodDefinitionStarted = true;
			} else if (methodDefinitionStarted && entity.getType().equals(EShallowEntityType.ATTRIBUTE)) {
				createFinding("`" + entity.getName() + "` should be before any method declaration", entity);
			}
		}
	}

	/**
	 * Checks whether only attributes are listed before any method in each subset of the given {@code classEntity}'s
	 * children. Sub-sets are divided by access modifiers. See
	 * {@link #checkMemberOrder(List) checkMemberOrder(List<ShallowEntity>)}.
	 */
	private void checkMemberOrderForCpp(ShallowEntity classEntity) throws CheckException {
		List<ShallowEntity> membersList = new ArrayList<>();
		for (ShallowEntity child : classEntity.getChildren()) {
			EShallowEntityType type = child.getType();
			// An access specifier closes the current section. Its members are checked, then
			// collection starts anew.
			if (type.equals(EShallowEntityType.META) && child.getSubtype().matches("public|protected|private")) {
				checkMemberOrder(membersList);
				membersList.clear();
			} else if (type.equals(EShallowEntityType.ATTRIBUTE) || type.equals(EShallowEntityType.METHOD)) {
				membersList.add(child);
			}
		}
		// The last section has no specifier after it, so it is checked here.
		checkMemberOrder(membersList);
	}

}
