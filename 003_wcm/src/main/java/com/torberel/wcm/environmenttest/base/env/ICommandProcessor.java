/*
 * Evaluates a command string, reporting failure through CommandProcessorException.
 */
package com.torberel.wcm.environmenttest.base.env;

public interface ICommandProcessor {
    Object evaluate(String command) throws CommandProcessorException;
}
