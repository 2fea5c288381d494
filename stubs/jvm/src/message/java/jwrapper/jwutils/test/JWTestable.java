/*
 * Stand-in for the JWrapper test-control interface (jwrapper.jwutils.test.JWTestable): an app that a test driver
 * can command. Its commands carry 001_com's own utils.message.Message, so this file is compiled with 001_com
 * (see stubs/jvm/README in the root README).
 */
package jwrapper.jwutils.test;

import java.io.IOException;

import utils.message.Message;

public interface JWTestable {

    String getTestableAppName();

    void call(String command, Message m) throws IOException;

    void testControlConnectionFailed();
}
