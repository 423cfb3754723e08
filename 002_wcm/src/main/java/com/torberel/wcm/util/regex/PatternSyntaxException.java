package com.torberel.wcm.util.regex;

/**
 * Unchecked exception that thrown when invalid regular expressions are compiled. 
 *
 */
public class PatternSyntaxException extends IllegalArgumentException
{
    /**
     * Constructs a PatternSyntaxException that contains a detail message.
     * 
     * @param p_message - Detail message
     */
    public PatternSyntaxException(String p_message)
    {
        // Extends IllegalArgumentException, so callers need not catch it despite the throws
        // clauses.
        super(p_message);
    }
}
