/*
 * Holds a string key constant shared by code in this package.
 */
package com.dorlenor.utils;

public class DorleNorConstants {

    public static final String KEY_SHOW_MGGO_UPGRADE_DIALOG = "key_show_mggo_upgrade_dialog";

}
