/*
 * Declares m114_position with an empty body, so calling it does nothing.
 */
package com.soltelin.controller;

public class GcodeUtils {

    public void m114_position() {
    }

}
