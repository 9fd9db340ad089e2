/*
 * Config storage named sysconfig, backed by a CommonDbHelper database.
 */
package com.lemon.faceu.common.storage;

public class SysConfig extends ConfigStorage {
    public SysConfig(final CommonDbHelper helper) {
        super(helper, "sysconfig");
    }
}
