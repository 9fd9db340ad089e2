/*
 * Holds one contact's phone, remark, gender, source, add time, blocked state and ContactsInfo type
 * as a Serializable bean, with plain getters and setters and no checks or persistence of its own.
 */
package com.lemon.faceu.common.storage;

import java.io.Serializable;

public class ContactInfo implements Serializable {

    ContactsInfo contactType;

    String phone;

    String remark;

    int gender;

    int source;

    /**
     * Stays 0 until setAddTime is called; the stored value is neither converted nor validated.
     */
    long addTime = 0;

    /**
     * Defaults to false, so a new contact counts as not blocked until setBlocked(true) is called.
     */
    boolean blocked = false;

    public void setContactType(ContactsInfo type) {
        contactType = type;
    }

    public ContactsInfo getContactType() {
        return contactType;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }


    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return gender;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }


    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
