package com.sytenix.my.forms;

/**
 * A contact group of the address book: its number and name (sent to the page as JSON).
 */
public class GroupRecord {
    private int group;
    private String name;

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
