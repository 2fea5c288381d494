package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import com.syrorio.shelp.proxy.types.MachineInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MachineDBTest {

    /** A machine's info survives a save and a reload; a removed machine does not. */
    @Test
    public void keepsMachineInfoAcrossReload() throws Exception {
        File f = new File(Files.createTempDirectory("machinedb").toFile(), "machinedb");
        MachineDB db = new MachineDB(f);
        MachineInfo info = db.getInfoFor("m-1");
        info.setHostname("office-pc");
        db.notifyInfoChanged(info);
        db.getInfoFor("m-2");
        db.removeInfoFor("m-2");
        db.saveAllToDisk();

        MachineDB reloaded = new MachineDB(f);
        reloaded.loadAllFromDisk();
        assertArrayEquals(new String[] { "m-1" }, reloaded.getAllMachineIDs());
        assertEquals("office-pc", reloaded.getInfoFor("m-1").getHostname());
    }
}
