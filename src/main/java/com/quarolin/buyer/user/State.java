package com.quarolin.buyer.user;

import java.util.Comparator;

/**
 * An entry of the GetAccountLists reply: the id sent to the server and the name shown. toString
 * gives the name, which is what the spinners display.
 */
public class State {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class StateNameComparator implements Comparator<State> {
        @Override
        public int compare(State lhs, State rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
