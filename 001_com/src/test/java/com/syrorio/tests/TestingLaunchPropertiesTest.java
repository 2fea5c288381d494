package com.syrorio.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class TestingLaunchPropertiesTest {

    /** Test switches come from the launch properties: any non-empty value is on, an absent key is off. */
    @Test
    public void testSwitchesFollowLaunchProperties() throws Exception {
        File props = File.createTempFile("launch", ".properties");
        props.deleteOnExit();
        try (FileWriter w = new FileWriter(props)) {
            w.write("TEST_AM_TESTING=false\n");
        }
        System.setProperty("jwrapper.launchprops", props.getAbsolutePath());

        assertTrue(Testing.amTesting());
        assertFalse(Testing.queryTestingBoolean(Testing.TEST_TAKE_SCREENSHOTS));
    }
}
