package org.jdesktop.binding2.impl;

/**
 * A bean for the tests: two properties, a read-only property and a public field.
 */
public class Person {
    private int id;
    private String name;
    /**
     * Public field, seen by the providers as the note key.
     */
    public String note;

    public Person() {
    }

    public Person(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter with no setter, so label is a read-only key.
     */
    public String getLabel() {
        return id + ":" + name;
    }
}
