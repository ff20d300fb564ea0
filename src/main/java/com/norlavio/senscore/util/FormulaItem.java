/*
 * Represents one token of a compiled formula, read directly by FormulaInterpreter. Type 0 is a
 * literal holding value, type 1 is an operator whose opcode matches the switch cases in
 * executeCompiled and validate, and type 2 is a variable named by text.
 */
package com.norlavio.senscore.util;

public final class FormulaItem {
	
	FormulaItem(int type_, String text_, float value_)
	{
	    type = type_;
	    text = text_;
	    switch(type)
	    {
	    // Variables and unknown types keep value and opcode at 0, and only text is used.
	    case 2:
	    default:
	        break;
	
	    case 0:
	        value = value_;
	        break;
	
	    case 1:
	        if(text.equals("+"))
	            opcode = 1;
	        else
	        if(text.equals("-"))
	            opcode = 2;
	        else
	        if(text.equals("neg"))
	            opcode = 3;
	        else
	        if(text.equals("*"))
	            opcode = 4;
	        else
	        if(text.equals("/"))
	            opcode = 5;
	        else
	        if(text.equals("^"))
	            opcode = 6;
	        else
	        if(text.equals("log10"))
	            opcode = 7;
	        else
	        if(text.equals("exp"))
	            opcode = 8;
	        else
	        if(text.equals("%"))
	            opcode = 9;
	        else
	        if(text.equals("<"))
	            opcode = 10;
	        else
	        if(text.equals("<="))
	            opcode = 11;
	        else
	        if(text.equals(">"))
	            opcode = 12;
	        else
	        if(text.equals(">="))
	            opcode = 13;
	        else
	        if(text.equals("=="))
	            opcode = 14;
	        else
	        if(text.equals("if"))
	            opcode = 15;
	        else
	        if(text.startsWith("$"))
	        {
	            opcode = 16;
	            // Strips the dollar sign so that text is the map key executeCompiled stores under.
	            text = text_.substring(1);
	        } else
	        if(text.equals("sqrt"))
	            opcode = 17;
	        else
	        if(text.equals("ln"))
	            opcode = 18;
	        else
	            opcode = 0;
	        // Operator text that matches none of the tests above gets opcode 0, which both
	        // evaluators reject as unknown.
	        break;
	    }
	}

	int type;
	float value;
	String text;
	int opcode;

}
