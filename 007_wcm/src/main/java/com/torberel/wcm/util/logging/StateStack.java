/*
 * Typed wrapper around java.util.Stack for State entries: each helper casts the raw element to
 * State and may return its identifier or argument directly.
 */
package com.torberel.wcm.util.logging;

import java.util.Stack;

class StateStack extends Stack {

    /**
     * Like the inherited methods, every peek and pop helper throws EmptyStackException when the
     * stack is empty.
     */
    public State peekState() {
        return (State) super.peek();
    }
    
    public int peekStateID() {
        return ((State) super.peek()).getID();
    }

    public String peekStateArg() {
        return ((State) super.peek()).getArg();
    }
    
    public State popState() {
        return (State) super.pop();
    }
    
    public int popStateID() {
        return ((State) super.pop()).getID();
    }

    public String popStateArg() {
        return ((State) super.pop()).getArg();
    }

    public State pushState(State s) {
        return (State) super.push(s);
    }
    
    public State pushState(int id) {
        return (State) super.push(new State(id));
    }
    
    public State pushState(int id, String arg) {
        return (State) super.push(new State(id, arg));
    }

}
