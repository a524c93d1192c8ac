package eu.galriro.check.cpp.misra.control_flow;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ACheckRulesets;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * MISRA 15.2: The goto statement shall jump to a label declared later in the
 * same function.
 * 
 * MISRA 15.3: Any label referenced by a goto statement shall be declared in the
 * same block, or in any block enclosing the goto statement.
 */
@ACheck(name = "Allow only forward jumps", description = "Jumping backwards with `goto` statements should be avoided; Goto statements should only be used to jump to labels declared in the same or an enclosing block.", groupName = "Correctness", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRulesets({ @ACheckRuleset(ruleset = ERuleset.MISRA, ruleId = "15.2"),
        @ACheckRuleset(ruleset = ERuleset.MISRA, ruleId = "15.3") })
public class GotoOtherBlocksOrBackwardsCheck extends CheckImplementationBase {
    @Override
    public void execute() throws CheckException {
        // Each method is handled on its own, so a goto is only matched against labels declared
        // inside the same method.
        List<ShallowEntity> methods = select("//METHOD");
        for (ShallowEntity method : methods) {
            List<ShallowEntity> gotos = select(method,
                    "descendant::STATEMENT[name-matches('goto')]");
            // Labels are collected from the whole method, not just the goto's block; whether the
            // label's block encloses the goto is checked later in checkForJumpsIntoBlocks.
            List<ShallowEntity> labels = select(method,
                    "descendant::META[subtype('label')]");
            for (ShallowEntity gotoStatement : gotos) {
                checkGotoStatment(gotoStatement, labels);
            }

        }

    }

    /**
     * Checks all finding constraints for a goto statement. A finding can be
     * detected:
     * <ul>
     * <li>If the multiple entries of the goto label may be present in the
     * scope</li>
     * <li>If the statement has an jump backwards</li>
     * <li>If the statement jumps into blocks</li>
     * </ul>
     * 
     * @param gotoStatement
     *            the STATEMENT to check
     * @param labels
     *            the list of labels declared in the method containing the
     *            goto-statement
     */
    private void checkGotoStatment(ShallowEntity gotoStatement,
            List<ShallowEntity> labels) throws CheckException {
        // The label name is taken from the first IDENTIFIER token of the statement; a negative
        // index means the statement has none.
        int indexOfLabel = TokenStreamUtils.firstTokenOfType(gotoStatement
                .includedTokens(), ETokenType.IDENTIFIER);

        // If there is no label-name token it is an invalid goto statement
        if (indexOfLabel < 0) {
            createFindingOnFirstLine("Missing label at `goto`", gotoStatement);
            return;
        }

        String labelName = gotoStatement.includedTokens().get(indexOfLabel)
                .getText();

        // filter using lambda, to get the label with the same name as in goto
        List<ShallowEntity> foundLabels = CollectionUtils.filter(labels,
                label -> label.getName().equals(labelName));

        // With no label of that name in the method, the goto gets this finding and no further
        // checks.
        if (CollectionUtils.isNullOrEmpty(foundLabels)) {
            createFindingOnFirstLine("Label `" + labelName
                    + "` should be in `goto` scope", gotoStatement);
            return;
        } else if (foundLabels.size() > 1) {
            // Two or more labels with the same name give no single target, so the goto is reported
            // without the direction or block checks.
            createFindingOnFirstLine("Multiple `" + labelName
                    + "` labels for goto in scope", gotoStatement);
            return;
        }
        ShallowEntity targetLabel = foundLabels.get(0);
        // Start offsets decide direction: a goto at offset 120 with its label at 40 jumps
        // backwards; equal offsets do not count as backwards.
        if (gotoStatement.getStartOffset() > targetLabel.getStartOffset()) {
            createFindingOnFirstLine(
                    "`" + labelName + "` should not jump backwards",
                    gotoStatement);
            return;
        }
        // Reached only for forward jumps, so each goto yields at most one finding.
        checkForJumpsIntoBlocks(gotoStatement, targetLabel, labelName);

    }

    /**
     * Checks if the goto jumps into blocks e.g.: a label would be in a
     * switch-case-block and the goto is in a different switch-case-statmement.
     * 
     * @param gotoStatement
     *            the goto-statement to check
     * @param targetLabel
     *            the label to check
     * @param labelName
     *            the name of the label to check
     */
    private void checkForJumpsIntoBlocks(ShallowEntity gotoStatement,
            ShallowEntity targetLabel, String labelName) throws CheckException {
        // Starts at the goto itself, but only its ancestors are compared, from the direct parent
        // up to the root.
        ShallowEntity currentEntity = gotoStatement;
        while (currentEntity.getParent() != null) {
            currentEntity = currentEntity.getParent();
            // If the label's parent is an ancestor of the goto, the label lies in the same or an
            // enclosing block.
            if (targetLabel.getParent() == currentEntity) {
                return;
            }
        }
        // Reached once the root is passed without a match, which includes a label that has no
        // parent.
        createFindingOnFirstLine(
                "`" + labelName + "` should not jump into block", gotoStatement);

    }
}
