/*
 * Tests qcbd_calculator, opened with a formula and a batch value N passed as parameters. testbtn
 * evaluates the formula with that N, and keypad buttons edit at the caret. determinebtn returns
 * the formula and closes, after the same syntax check.
 */
package kd.qmc.qcbd.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class CalculatorFormPluginTest {

    private final Script script = new Script();

    private void open() {
        // Opens with formula 2*N+1 and N = 50.
        script.run("param formula \"2*N+1\"", "param batchcutoffvalue 50", "open qcbd_calculator");
    }

    @Test
    void opensWithTheFormulaAndNAndTestsItsValue() {
        open();
        assertEquals(Arrays.asList("[qcbd_calculator] {formulafield=2*N+1, batchfield=50}"), script.run("show"));
        // 2*50+1 = 101.
        assertEquals(Arrays.asList("[qcbd_calculator] resultfield = 101"), script.run("click testbtn", "show resultfield"));
        assertEquals(Arrays.asList("[qcbd_calculator] resultfield = 0.25"),
                script.run("click buttonap22", "click buttonap20", "caret formulafield 9", "click buttonap4",
                        "click testbtn", "show resultfield"));
    }

    @Test
    void testKeepsPrecedenceParenthesesAndFunctions() {
        script.run("param formula \"(1+2)*sqrt(16)/cube(2)-sqr(N)\"", "param batchcutoffvalue 3", "open qcbd_calculator");
        // With N = 3: (1+2)*4/8 - 9 = 12/8 - 9 = 1.5 - 9 = -7.5, so multiplication and division
        // bind tighter and parentheses are kept.
        assertEquals(Arrays.asList("[qcbd_calculator] resultfield = -7.5"), script.run("click testbtn", "show resultfield"));
    }

    @Test
    void keypadInsertsAtTheCaretDeletesLeftAndClears() {
        open();
        // With the caret at 0, buttonap16 inserts "(" and buttonap1 inserts "8" after it, giving
        // "(82*N+1".
        assertEquals(Arrays.asList("[qcbd_calculator] formulafield = (82*N+1"),
                script.run("caret formulafield 0", "click buttonap16", "click buttonap1", "show formulafield"));
        // buttonap21 deletes the character left of the caret, the "8" just inserted.
        assertEquals(Arrays.asList("[qcbd_calculator] formulafield = (2*N+1"),
                script.run("click buttonap21", "show formulafield"));
        // buttonap22 empties the whole formula.
        assertEquals(Arrays.asList("[qcbd_calculator] formulafield = "), script.run("click buttonap22", "show formulafield"));
    }

    @Test
    void emptyOrBrokenFormulaIsRefused() {
        open();
        // testbtn on an empty formula shows only a tip.
        assertEquals(Arrays.asList("[qcbd_calculator] tip: 请输入公式。"), script.run("click buttonap22", "click testbtn"));
        // determinebtn runs the same check, so a broken formula shows a tip and the form doesn't
        // close.
        assertEquals(Arrays.asList("[qcbd_calculator] tip: 公式无法执行，请检查公式语法。"),
                script.run("click buttonap8", "click buttonap3", "click buttonap16", "click determinebtn"));
    }

    @Test
    void determineReturnsTheFormulaAndCloses() {
        open();
        // The returned value is the formula text, quoted, and closing follows it.
        assertEquals(Arrays.asList("[qcbd_calculator] return \"2*N+1\"", "[qcbd_calculator] closed"),
                script.run("click determinebtn"));
    }
}
