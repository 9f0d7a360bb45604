/*
 * Formats a number as a currency string for a locale built from optional language and country
 * operands, using the JVM default locale when neither is given.
 */
package com.dorritro.navajo.functions;

import com.dexels.navajo.expression.api.FunctionInterface;
import com.dexels.navajo.expression.api.TMLExpressionException;

import java.text.NumberFormat;
import java.util.Locale;

public class GetCurrencyFormat extends FunctionInterface {

    @Override
	public String remarks() {
         return "Returns a money formatted float or integer";
     }

    @Override
    public Object evaluate() throws TMLExpressionException {
	    Object input = getOperand(0);
	    Object language = null;
	    Object country = null;
	    Locale currentLocale = Locale.getDefault();
	    // A second operand replaces the default with a language-only locale, and a third adds the
	    // country, so operands 12.5, "en", "US" give "$12.50".
	    if(getOperands().size() > 1) {
	        language = getOperand(1);
	        currentLocale = new Locale((String)language);
	    }
	    if(getOperands().size() > 2) {
	        country = getOperand(2);
	        currentLocale = new Locale((String) language, (String)country);
	    }
        NumberFormat formatter = NumberFormat.getCurrencyInstance(currentLocale);
        // NumberFormat accepts only Number values here, so a non-numeric first operand makes
        // format throw IllegalArgumentException.
        String moneyString = formatter.format(input);
        return moneyString;
    }
}
