/*
 * Stand-in for the jockels storage-volume helper (outside code, not served by any registry), written
 * from this project's callers: thrown when the asked storage volume is not there.
 */
package com.device.jockels.open;

public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
