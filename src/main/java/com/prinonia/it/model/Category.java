/*
 * Holds one category name, fixed when the object is created.
 */
package com.prinonia.it.model;

/**
 * One category name.
 */
public class Category {
    private final String name;

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
