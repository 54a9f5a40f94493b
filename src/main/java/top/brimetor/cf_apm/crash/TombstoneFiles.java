package top.brimetor.cf_apm.crash;

import java.io.File;

import xcrash.TombstoneManager;

/**
 * The tombstone files in xCrash's folder (empty before xCrash is initialised).
 */
public final class TombstoneFiles {
    private TombstoneFiles() {
    }

    public static File[] listTombstones() {
        return TombstoneManager.getAllTombstones();
    }

    public static File[] getAllTombstones() {
        return TombstoneManager.getAllTombstones();
    }
}
