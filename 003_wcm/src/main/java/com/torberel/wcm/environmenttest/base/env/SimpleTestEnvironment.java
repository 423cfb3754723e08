/*
 * Environment whose command processor lookup returns null for every language.
 */
package com.torberel.wcm.environmenttest.base.env;

public class SimpleTestEnvironment extends AbstractTestEnvironment {
    public ICommandProcessor getCommandProcessor(String language) {
        return null;
    }
}
