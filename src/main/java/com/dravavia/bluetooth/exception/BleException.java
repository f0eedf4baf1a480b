/*
 * Unchecked exception for Bluetooth LE errors, carrying only a message.
 */
package com.dravavia.bluetooth.exception;

public class BleException extends RuntimeException {

    public BleException(String msg) {
        super(msg);
    }
}
