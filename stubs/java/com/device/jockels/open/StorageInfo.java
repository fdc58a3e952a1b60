/*
 * Stand-in for the jockels storage-volume helper (outside code, not served by any registry), written
 * from this project's callers: finds the device's storage volumes, the primary (built-in) one and a
 * removable SD card, if one is mounted under /storage.
 */
package com.device.jockels.open;

import android.os.Environment;

import java.io.File;

public final class StorageInfo {

    private static File primaryVolume;
    private static File sdCardVolume;

    private StorageInfo() {
    }

    /** Looks up the volumes again, e.g. after a card was put in or taken out. */
    public static void refresh() {
        primaryVolume = Environment.getExternalStorageDirectory();
        sdCardVolume = null;
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                if (!"emulated".equals(name) && !"self".equals(name) && volume.isDirectory() && volume.canRead()
                        && !volume.equals(primaryVolume)) {
                    sdCardVolume = volume;
                    break;
                }
            }
        }
    }

    public static boolean hasSdCard() {
        refresh();
        return sdCardVolume != null;
    }

    static File getPrimaryVolume() {
        refresh();
        return primaryVolume;
    }

    static File getSdCardVolume() throws StorageException {
        if (!hasSdCard()) {
            throw new StorageException("no SD card mounted");
        }
        return sdCardVolume;
    }
}
