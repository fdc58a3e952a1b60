/*
 * Stand-in for the jockels storage-volume helper (outside code, not served by any registry), written
 * from this project's callers: the standard directories (DCIM, ...) on the removable SD card, and
 * the primary and SD card volumes themselves.
 */
package com.device.jockels.open;

import java.io.File;

public final class StoragePaths {

    private static final StoragePaths INSTANCE = new StoragePaths();

    private StoragePaths() {
    }

    public static StoragePaths getInstance() {
        return INSTANCE;
    }

    /** A standard directory, e.g. Environment.DIRECTORY_DCIM, on the SD card. */
    public File getDirectory(String type) throws StorageException {
        return new File(StorageInfo.getSdCardVolume(), type);
    }

    public static File getPrimaryVolume() {
        return StorageInfo.getPrimaryVolume();
    }

    public static File getSecondaryVolume() throws StorageException {
        return StorageInfo.getSdCardVolume();
    }
}
