package com.ISI.ISISD;

/**
 * Stand-in for the interface to the security chip of an SD card (a device; its library is not
 * served). It finds no chip: no device path, no serial number, no root path set. The command
 * builders give an empty command, and the parsers read every answer as a failure (a non-zero
 * code, or null data), since no chip answers.
 */
public class SDCObj {
    private static final int NO_CHIP = -1;
    private static final SDCObj INSTANCE = new SDCObj();

    private SDCObj() {
    }

    public static SDCObj getInstance() {
        return INSTANCE;
    }

    /** The path of the card that holds the chip, or null when none is found. */
    public String enumDev() {
        return null;
    }

    public byte[] getDeviceSN() {
        return null;
    }

    public boolean setRootPath(byte[] root, byte[] path, byte[] file) {
        return false;
    }

    public byte[] NativeGenConnectCmd() {
        return new byte[0];
    }

    public int NativeParseConnectCmdResult(byte[] response) {
        return NO_CHIP;
    }

    public byte[] NativeGenDisconnectCmd() {
        return new byte[0];
    }

    public byte[] NativeGenReadDataCmd(int length) {
        return new byte[0];
    }

    public byte[] NativeParseReadCmdResult(byte[] response, int length) {
        return null;
    }

    public byte[] NativeGenWriteDataCmd(byte[] data) {
        return new byte[0];
    }

    public int NativeParseWriteCmdResult(byte[] response, int length) {
        return NO_CHIP;
    }

    public byte[] NativeGenGetDevSNCmd() {
        return new byte[0];
    }

    public byte[] NativeParseGetDevSNCmdResult(byte[] response) {
        return null;
    }
}
