/*
 * Holds a position and the owning ContactsInfo through setters and getters, plus a package-private
 * state field that starts at 0.
 */
package com.lemon.faceu.common.storage;

public class PendingState {

    int state = 0;

    int position;

    ContactsInfo owner;

    public void setOwner(ContactsInfo owner) {
        this.owner = owner;
    }

    public ContactsInfo getOwner() {
        return owner;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
