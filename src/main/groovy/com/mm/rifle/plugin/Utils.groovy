/*
 * Prints formatted progress to standard output, and sends errors, as a message or stack trace, to
 * standard error.
 */
package com.mm.rifle.plugin

class Utils {

    static void println(String format, Object... args) {
        System.out.println(String.format(format, args))
    }

    static void printErr(String message) {
        System.err.println(message)
    }

    static void printErr(Throwable t) {
        t.printStackTrace()
    }
}
