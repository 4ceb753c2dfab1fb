/* The rules the quiz rests on: the code, the versions, the attempts and the typed arguments. */
package de.galvedor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RulesLogicTest {

    @Test
    void codeMatchesIgnoringCaseAndSpacesButNeverAnEmptyCode() {
        // The typed side is trimmed and its case ignored; a code of only spaces never matches,
        // even an empty guess.
        assertTrue(RulesLogic.codeMatches("Apfel", "  aPFEL "));
        assertFalse(RulesLogic.codeMatches("Apfel", "Birne"));
        assertFalse(RulesLogic.codeMatches(" ", ""));
    }

    @Test
    void acceptedNeedsAtLeastTheCurrentVersion() {
        // null stands for no stored acceptance.
        assertFalse(RulesLogic.accepted(null, 1));
        assertFalse(RulesLogic.accepted(1L, 2));
        assertTrue(RulesLogic.accepted(2L, 2));
        assertTrue(RulesLogic.accepted(3L, 2));
    }

    @Test
    void attemptsLeftIsUnlimitedOrClamped() {
        // A maximum of 0 means unlimited and gives -1; otherwise maximum minus used, not below 0:
        // 5 - 3 = 2, and 5 - 7 clamps to 0.
        assertEquals(-1, RulesLogic.attemptsLeft(0, 3));
        assertEquals(2, RulesLogic.attemptsLeft(5, 3));
        assertEquals(0, RulesLogic.attemptsLeft(5, 7));
    }

    @Test
    void joinArgsJoinsFromTheIndexAndIsEmptyPastTheEnd() {
        String[] args = {"accept", "roter", "Apfel"};
        assertEquals("roter Apfel", RulesLogic.joinArgs(args, 1));
        // Index 3 equals the length, giving an empty string.
        assertEquals("", RulesLogic.joinArgs(args, 3));
    }
}
