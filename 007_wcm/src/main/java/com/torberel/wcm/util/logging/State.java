/*
 * Holds an integer state identifier and an optional string argument; the one-argument constructor
 * leaves the argument null.
 */
package com.torberel.wcm.util.logging;

class State {

    private int id = 0;
    private String arg = null;

    public State(int id) {
        this.id = id;
    }
    
    public State(int id, String arg) {
        this.id = id;
        this.arg = arg;
    }
    
    public int getID() {
        return id;
    }
    
    public String getArg() {
        return arg;
    }

}
