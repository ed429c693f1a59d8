/*
 * Stand-in for the Easemob chat SDK's EaseMobException, which no package registry serves: thrown
 * by the replacement EMContactManager when a blacklist change can't be made.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
