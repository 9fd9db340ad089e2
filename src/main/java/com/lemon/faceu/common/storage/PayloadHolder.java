/*
 * Mutable pair of a ContactsInfo and an int position, with package-private fields and plain
 * accessors.
 */
package com.lemon.faceu.common.storage;

public class PayloadHolder {
    ContactsInfo item;
    int position;

    public ContactsInfo getItem() {
        return item;
    }

    public void setItem(ContactsInfo item) {
        this.item = item;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
