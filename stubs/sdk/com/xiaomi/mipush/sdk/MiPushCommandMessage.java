/*
 * Stand-in for Xiaomi push (com.xiaomi.mipush.sdk), written for PocketGPS from the app's own calls,
 * not the maker's code. The push server is not rebuilt: a registration id is made on this device.
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

/** The result of a command such as "register": 0 for success, its arguments (the regId first). */
public class MiPushCommandMessage {
    private final String command;
    private final List<String> arguments;
    private final long resultCode;

    public MiPushCommandMessage(String command, List<String> arguments, long resultCode) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return arguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
