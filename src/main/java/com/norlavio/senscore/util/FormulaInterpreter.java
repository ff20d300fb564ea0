/*
 * Evaluates formulas written as comma-separated postfix tokens, where numbers and variable names
 * push values and operators pop their operands and push a result. evaluateFormula parses and runs
 * a string in one pass with a small operator set. compile turns a string into a Stack of
 * FormulaItem tokens, checks it with a dry run and returns null if that run fails. executeCompiled
 * then runs such a stack against a variable map and also supports comparisons, if, % and $name
 * assignment. Both evaluators log through MyLog and give NaN when an operand is missing or the
 * final stack does not hold exactly one value.
 */
package com.norlavio.senscore.util;

import com.norlavio.senscore.log.MyLog;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public final class FormulaInterpreter
{

    /**
     * str must not be null. Tokens are trimmed; a numeric token is pushed, otherwise a Float value
     * from map is pushed, otherwise the token must name an operator. Binary operators pop the
     * right operand first, so "8,2,/" pops 2 then 8 and gives 4, and "3,4,+,2,*" gives 14.
     */
    public static float evaluateFormula(String str, Map map)
    {
        float Result = Float.NaN;
        String tokens[] = str.split(",");
        Stack stack = new Stack();
        for(int i = 0; i < tokens.length; i++)
        {
            String token = tokens[i].trim();
            try
            {
                // Float.parseFloat accepts forms such as "2.5", "-3" and "1e3", so these are
                // always literals, never variable names.
                stack.push(Float.valueOf(Float.parseFloat(token)));
            }
            catch(Exception exception)
            {
                float f = Float.NaN;
                try
                {
                    // The map is consulted before the operator list, so a key named like an
                    // operator shadows it; a non-Float value is logged and the token falls through
                    // to the operator check.
                    if(map != null && map.containsKey(token))
                        f = ((Float)map.get(token)).floatValue();
                }
                catch(Exception exception1)
                {
                    MyLog.e("formula_interpretor", "unable to interprete formula, " + token + " is not substituable in: " + str);
                }
                // A variable whose value is NaN is treated as missing, and it ends the evaluation
                // unless its name is also an operator.
                if(Float.isNaN(f))
                {
                    if(!operators.contains(token))
                    {
                        MyLog.e("formula_interpretor", "unable to interprete formula, " + token + " is not substituable in: " + str);
                        // An unknown name stops evaluation at once, before any later token is
                        // read.
                        return Result;
                    }
                    try
                    {
                        // log10, ln, exp, sqrt and neg pop one operand and the rest pop two;
                        // popping an empty stack throws, and the catch below turns that into a
                        // logged NaN result.
                        if(token.equals("+"))
                        {
                            float f1 = ((Float)stack.pop()).floatValue();
                            float f2 = ((Float)stack.pop()).floatValue();
                            stack.push(Float.valueOf(f2 + f1));
                        } else
                        if(token.equals("-"))
                        {
                            float f3 = ((Float)stack.pop()).floatValue();
                            float f4 = ((Float)stack.pop()).floatValue();
                            stack.push(Float.valueOf(f4 - f3));
                        } else
                        if(token.equals("*"))
                        {
                            float f5 = ((Float)stack.pop()).floatValue();
                            float f6 = ((Float)stack.pop()).floatValue();
                            stack.push(Float.valueOf(f6 * f5));
                        } else
                        if(token.equals("/"))
                        {
                            float f7 = ((Float)stack.pop()).floatValue();
                            float f8 = ((Float)stack.pop()).floatValue();
                            stack.push(Float.valueOf(f8 / f7));
                        } else
                        if(token.equals("^"))
                        {
                            float f9 = ((Float)stack.pop()).floatValue();
                            float f10 = ((Float)stack.pop()).floatValue();
                            stack.push(Float.valueOf((float)Math.pow(f10, f9)));
                        } else
                        if(token.equals("log10"))
                            stack.push(Float.valueOf((float)Math.log10(((Float)stack.pop()).floatValue())));
                        else
                        if(token.equals("ln"))
                            stack.push(Float.valueOf((float)Math.log(((Float)stack.pop()).floatValue())));
                        else
                        if(token.equals("neg"))
                        {
                            float f11 = ((Float)stack.pop()).floatValue();
                            stack.push(Float.valueOf(-1F * f11));
                        } else
                        if(token.equals("exp"))
                            stack.push(Float.valueOf((float)Math.exp(((Float)stack.pop()).floatValue())));
                        else
                        if(token.equals("sqrt"))
                        {
                            float f12 = ((Float)stack.pop()).floatValue();
                            stack.push(Float.valueOf((float)Math.sqrt(f12)));
                        }
                    }
                    catch(Exception exception2)
                    {
                        MyLog.e("formula_interpretor", "unable to interprete formula, for '" + token + "', cannot find valid operand on stack (" + str + ")");
                        return Result;
                    }
                } else
                {
                    stack.push(Float.valueOf(f));
                }
            }
        }

        try
        {
            // An empty stack or leftover values, as in "1,2", leave Result as NaN.
            if(1 == stack.size())
                Result = ((Float)stack.pop()).floatValue();
            else
                MyLog.e("formula_interpretor", "unable to interprete formula, more than one (or missing) final operand on stack (" + str + ")");
        }
        catch(Exception exception3)
        {
            MyLog.e("formula_interpretor", "unable to interprete formula, missing final operand on stack (" + str + ")");
        }
        return Result;
    }

    /**
     * Runs a stack made by compile against map, which supplies variable values and receives $name
     * stores, so map must accept puts. It returns the single remaining value. An unknown operator,
     * a missing operand, a non-Float variable value or leftover values make it log and return NaN.
     */
    public static Float executeCompiled(Stack stack, Map map)
    {
        // Result stays NaN unless a single final value is returned inside the try.
        Float Result = Float.NaN;
        Stack stack1 = new Stack();
        // listIterator walks from index 0, the first token compile added, so the Stack is read in
        // token order like a list rather than popped.
        ListIterator listiterator = stack.listIterator();
        try
        {
        FormulaItem formulaitem;
	        while(listiterator.hasNext()) { 
	        	formulaitem = (FormulaItem)listiterator.next();
	        	switch(formulaitem.type)
	        	{
		        	case 0:
		                // A literal carries the value parsed once at compile time.
		                stack1.push(Float.valueOf(formulaitem.value));
		                break;
	
		        	case 1:
	        	
		                switch(formulaitem.opcode)
		                {
	                // Opcode 0 is what FormulaItem gives operator text it does not recognize.
	                default:
	                    MyLog.e("formula_executor", " unkown operator " + formulaitem.text);
	                    return Result;
	
	                case 1:
	                    float f = ((Float)stack1.pop()).floatValue();
	                    float f1 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f1 + f));
	                    break;
	
	                // As in evaluateFormula, the top is the right operand: "7,2,-" pops 2 then 7
	                // and pushes 5.
	                case 2:
	                    Float float1 = (Float)stack1.pop();
	                    Float float2 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(float2.floatValue() - float1.floatValue()));
	                    break;
	
	                case 3:
	                    Float float3 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(-1F * float3.floatValue()));
	                    break;
	
	                case 4:
	                    float f2 = ((Float)stack1.pop()).floatValue();
	                    float f3 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f3 * f2));
	                    break;
	
	                case 5:
	                    Float float4 = (Float)stack1.pop();
	                    Float float5 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(float5.floatValue() / float4.floatValue()));
	                    break;
	
	                case 6:
	                    Float float6 = (Float)stack1.pop();
	                    Float float7 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf((float)Math.pow(float7.floatValue(), float6.floatValue())));
	                    break;
	
	                case 7:
	                    Float float8 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf((float)Math.log10(float8.floatValue())));
	                    break;
	
	                case 8:
	                    Float float9 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf((float)Math.exp(float9.floatValue())));
	                    break;
	
	                case 9:
	                    Float float10 = (Float)stack1.pop();
	                    Float float11 = (Float)stack1.pop();
	                    // Java float remainder, whose sign follows the left operand: "-7,3,%"
	                    // gives -1.
	                    stack1.push(Float.valueOf(float11.floatValue() % float10.floatValue()));
	                    break;
	
	                case 10:
	                    Float float12 = (Float)stack1.pop();
	                    Float float13 = (Float)stack1.pop();
	                    // Comparisons push 1 for true and 0 for false, with the lower item on the
	                    // left: "3,5,<" pushes 1.
	                    stack1.push(Float.valueOf(float13.floatValue() < float12.floatValue() ?1F:0F));
	                    break;
	
	                case 11:
	                    Float float14 = (Float)stack1.pop();
	                    Float float15 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(float15.floatValue() <= float14.floatValue() ? 1F : 0F));
	                    break;
	
	                case 12:
	                    Float float16 = (Float)stack1.pop();
	                    Float float17 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(float17.floatValue() > float16.floatValue() ? 1F:0F));
	                    break;
	
	                case 13:
	                    Float float18 = (Float)stack1.pop();
	                    Float float19 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(float19.floatValue() >= float18.floatValue() ? 1F : 0F));
	                    break;
	
	                case 14:
	                    Float float20 = (Float)stack1.pop();
	                    Float float21 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(float20.floatValue() == float21.floatValue() ?1F:0F));
	                    break;
	
	                // Tokens run condition, then-value, else-value, if, and the deepest of the
	                // three is the condition. Only exactly 1 picks the then-value, so
	                // "x,10,>,100,0,if" gives 100 when x exceeds 10 and 0 otherwise.
	                case 15:
	                    Float float22 = (Float)stack1.pop();
	                    Float float23 = (Float)stack1.pop();
	                    Float float24 = (Float)stack1.pop();
	                    if(1.0F == float24.floatValue())
	                        stack1.push(float23);
	                    else
	                        stack1.push(float22);
	                    break;
	
	                case 16:
	                    // A $name token consumes the top value and stores it under name without
	                    // the dollar sign, leaving nothing on the stack; "3,4,+,$sum,sum,2,*"
	                    // stores 7 in sum and then yields 14.
	                    map.put(formulaitem.text, (Number)stack1.pop());
	                    break;
	
	                case 17:
	                    Float float25 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf((float)Math.sqrt(float25.floatValue())));
	                    break;

	                case 18:
	                    Float float26 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf((float)Math.log(float26.floatValue())));
	                    break;
	                }
	                break;
	
	        	case 2:
	        		 // Variables are read from map at run time and must be Float values; any other
	        		 // type throws ClassCastException, which the outer catch logs.
	        		 Float f26 = (Float)map.get(formulaitem.text);
		                if(f26 == null)
		                {
		                    f26 = (Float)((Map) null).get(formulaitem.text);
		                    if(f26 == null)
		                    {
		                        MyLog.e("formula_executor", " unkown operand " + formulaitem.text);
		                        return Result;
		                    }
		                }
		                stack1.push(f26);
		                break;

	            default:
	                break;
                }
	        }
	
	        if(stack1.size() == 1)
           	 	return (Float)stack1.pop();
	        MyLog.e("formula_executor", "unable to interprete formula, more than one (or missing) final operand on stack ");
        }
      
        catch(Exception exception)
        {
            MyLog.e("formula_executor", exception.toString());
            MyLog.e("formula_executor","unable to interprete formula ");
        }
        return Result;
    }

    /**
     * Returns null for null or blank input, or for a formula that fails validate. A token that
     * parses as a float becomes a literal, a token in validOperators or starting with $ becomes an
     * operator, and anything else becomes a variable, so a misspelt operator such as "sqr"
     * compiles as a variable name.
     */
    public static Stack compile(String s)
    {
        MyLog.i("formula_pre_compiler", "start");
        if(s == null)
            return null;
        s = s.trim();
        float f;
        // Trimming first makes whitespace-only input count as blank.
        if(s.length() == 0)
            return null;
        String tokens[] = s.split(",");
        Stack stack = new Stack();
        for(int i = 0; i < tokens.length; i++)
        {
            s = tokens[i].trim();
            try
            {
                f = Float.parseFloat(s);
                stack.add(new FormulaItem(0, s, f));
            }
            catch(Exception exception)
            {
                if(validOperators.contains(s))
                    stack.add(new FormulaItem(1, s, 0.0F));
                else
                if(s.startsWith("$"))
                    stack.add(new FormulaItem(1, s, 0.0F));
                else
                    stack.add(new FormulaItem(2, s, 0.0F));
            }
        }

        // Each opcode here pops and pushes the same counts as in executeCompiled, so a stack that
        // passes cannot underflow or leave extra values there; only variable lookups can still
        // fail at run time.
        if(validate(stack))
            return stack;
        else
            return null;
    }

    // dry run of a compiled formula, with every variable operand replaced by a dummy value
    private static boolean validate(Stack stack)
    {
        // Only stack depth decides the result, since arithmetic on these float values never
        // throws. Validation fails only on an unknown opcode, a pop from an empty stack or a final
        // depth other than one. For example, "+,1" fails on its first pop, "a,b" ends with two
        // values, and "a,b,+" passes.
        Stack stack1 = new Stack();
        ListIterator listiterator = stack.listIterator();
	    FormulaItem formulaitem = null;
        try
        {
        
        while(listiterator.hasNext()) { 
        	formulaitem = (FormulaItem)listiterator.next();
        	switch(formulaitem.type)
        	{
        	case 0:
        		stack1.push(Float.valueOf(formulaitem.value));
        		break;

        	case 1:
	                switch(formulaitem.opcode)
	                {
	                default:
	                    MyLog.e("formula_test validity", " unkown operator " + formulaitem.text);
	                    return false;
	
	                case 1:
	                    float f = ((Float)stack1.pop()).floatValue();
	                    float f1 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f1 + f));
	                    break;
	
	                case 2:
	                    float f2 = ((Float)stack1.pop()).floatValue();
	                    float f3 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f3 - f2));
	                    break;
	
	                case 3:
	                    float f4 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(-1F * f4));
	                    break;
	
	                case 4:
	                    float f5 = ((Float)stack1.pop()).floatValue();
	                    float f6 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f6 * f5));
	                    break;
	
	                case 5:
	                    float f7 = ((Float)stack1.pop()).floatValue();
	                    float f8 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f8 / f7));
	                    break;
	
	                case 6:
	                    float f9 = ((Float)stack1.pop()).floatValue();
	                    float f10 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf((float)Math.pow(f10, f9)));
	                    break;
	
	                case 7:
	                    float f11 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf((float)Math.log10(f11)));
	                    break;
	
	                case 8:
	                    float f12 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf((float)Math.exp(f12)));
	                    break;
	
	                case 9:
	                    float f13 = ((Float)stack1.pop()).floatValue();
	                    float f14 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f13 % f14));
	                    break;
	
	                case 10:
	                    float f15 = ((Float)stack1.pop()).floatValue();
	                    float f16 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f15 < f16 ? 1.0F : 0.0F));
	                    break;
	
	                case 11:
	                    float f17 = ((Float)stack1.pop()).floatValue();
	                    float f18 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f17 <= f18 ? 1.0F : 0.0F));
	                    break;
	
	                case 12:
	                    float f19 = ((Float)stack1.pop()).floatValue();
	                    float f20 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f19 > f20 ? 1.0F : 0.0F));
	                    break;
	
	                case 13:
	                    float f21 = ((Float)stack1.pop()).floatValue();
	                    float f22 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf(f21 >= f22 ? 1.0F : 0.0F));
	                    break;
	
	                case 14:
	                    Float float4 = (Float)stack1.pop();
	                    Float float5 = (Float)stack1.pop();
	                    stack1.push(Float.valueOf(float4 == float5 ? 1.0F : 0.0F));
	                    break;
	
	                case 15:
	                    Float float6 = (Float)stack1.pop();
	                    Float float7 = (Float)stack1.pop();
	                    Float float8 = (Float)stack1.pop();
	                    if(1.0F == float8.floatValue())
	                        stack1.push(Float.valueOf(float6.floatValue()));
	                    else
	                        stack1.push(Float.valueOf(float7.floatValue()));
	                    break;
	
	                case 16:
	                    // $name here only drops the top value; nothing is written to any map.
	                    stack1.pop();
	                    break;
	
	                case 17:
	                    float f23 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf((float)Math.sqrt(f23)));
	                    break;

	                case 18:
	                    float f24 = ((Float)stack1.pop()).floatValue();
	                    stack1.push(Float.valueOf((float)Math.log(f24)));
	                    break;
	                }
	                break;

	            case 2:
	                stack1.push(Float.valueOf(5F));
	                break;

	            default:
	                break;
	      }
        }
	
	        if(stack1.size() == 1)
	            return true;
	        MyLog.e("formula_test validity", "unable to interprete formula, more than one (or missing) final operand on stack ");
        }
        
        catch(Exception exception)
        {
            // formulaitem is the token that was being processed when the exception was thrown.
            MyLog.e("formula_test validity", "exception during execution of item " + formulaitem.type + " " + formulaitem.text);
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Tokens that evaluateFormula accepts as operators; each entry has a branch there.
     */
    static ArrayList operators;
    /**
     * Tokens that compile treats as operators: a superset of operators that adds %, the
     * comparisons, if and $, with FormulaItem assigning each its opcode.
     */
    static ArrayList validOperators;

    static 
    {
        (operators = new ArrayList()).add("/");
        operators.add("+");
        operators.add("-");
        operators.add("*");
        operators.add("^");
        operators.add("log10");
        operators.add("ln");
        operators.add("neg");
        operators.add("exp");
        operators.add("sqrt");
        (validOperators = new ArrayList()).add("/");
        validOperators.add("+");
        validOperators.add("-");
        validOperators.add("*");
        validOperators.add("^");
        validOperators.add("*");
        validOperators.add("log10");
        validOperators.add("ln");
        validOperators.add("neg");
        validOperators.add("exp");
        validOperators.add("%");
        validOperators.add("<");
        validOperators.add("<=");
        validOperators.add(">");
        validOperators.add(">=");
        validOperators.add("==");
        validOperators.add("if");
        validOperators.add("$");
        validOperators.add("sqrt");
    }

}
