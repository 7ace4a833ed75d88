package com.quarolin.buyer.user;

import java.util.Comparator;

/**
 * An entry of the GetAccountLists reply: the id sent to the server and the name shown. toString
 * gives the name, which is what the spinners display.
 */
public class Country {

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

    public static class CountryNameComparator implements Comparator<Country> {
        @Override
        public int compare(Country lhs, Country rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
