/*
 * Places a download can be stored; their names are saved in the log.
 */
package com.mellario.appdb;

enum StorageLocation {
    PHONE, SDCARD
}
