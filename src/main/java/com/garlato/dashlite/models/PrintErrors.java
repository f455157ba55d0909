/*
 * Turns a print result code into an error flag and a message for the user. Both methods read the
 * same code, which is fixed at construction. Only the exact text ERROR_NONE counts as success; any
 * other value, null included, is an error.
 */
package com.garlato.dashlite.models;

/**
 * Reads the result of Print.printLabel: the printer's error code name, or one of Print's own
 * codes.
 */
public class PrintErrors {

    private final String code;

    public PrintErrors(String code) {
        this.code = code;
    }

    public boolean getErrorStatus() {
        return !"ERROR_NONE".equals(code);
    }

    public String errorMessage() {
        // Checked before the switch, because switching on a null String throws
        // NullPointerException.
        if (code == null) {
            return "The printer did not answer.";
        }
        switch (code) {
            case "ERROR_NONE":
                return "The label has printed.";
            case "ERROR_NOT_MATCH_ADDRESS":
                return "The printer could not be reached at its address.";
            case "ERROR_FILE_NOT_REMOVED":
                return "The label file could not be removed after printing.";
            case "ERROR_COMMUNICATION_ERROR":
                return "The printer did not take the label.";
            default:
                return "Printer error: " + code;
        }
    }
}
