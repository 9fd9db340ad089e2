/*
 * Config storage named userconfig over the account database helper; OfficialAccountHelper reads
 * and writes its integer keys.
 */
package com.lemon.faceu.common.storage;

public class UserConfig extends ConfigStorage {
    public UserConfig(final FaceuDbOpenHelper helper) {
        super(helper, "userconfig");
    }
}
