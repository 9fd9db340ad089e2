package com.lemon.faceu.music;

/**
 * One music category of the server's list: its id, name, sort order and the url prefix of its
 * songs.
 */
public class AudioType {
    /**
     * A plain holder filled through setters. Each field stays 0 or null until set, and nothing
     * here sorts by sortOrder.
     */
    int id;
    String name;
    int sortOrder;
    String prefix;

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

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
