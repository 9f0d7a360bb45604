// Stand-in for the integration host's function base: the host inserts operands, then evaluates.
package com.dexels.navajo.expression.api;

import java.util.ArrayList;
import java.util.List;

public abstract class FunctionInterface {

    private final List<Object> operands = new ArrayList<>();

    public abstract String remarks();

    public abstract Object evaluate() throws TMLExpressionException;

    public void reset() {
        operands.clear();
    }

    public void insertOperand(Object operand) {
        operands.add(operand);
    }

    public void insertStringOperand(String operand) {
        operands.add(operand);
    }

    public List<Object> getOperands() {
        return operands;
    }

    public Object getOperand(int index) throws TMLExpressionException {
        if (index >= operands.size()) {
            throw new TMLExpressionException(getClass().getSimpleName() + ": missing operand " + index);
        }
        return operands.get(index);
    }
}
