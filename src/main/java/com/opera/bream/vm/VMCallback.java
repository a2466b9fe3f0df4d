package com.opera.bream.vm;

/**
 * The platform object that the VM's native side calls back into.
 */
public interface VMCallback {
}
