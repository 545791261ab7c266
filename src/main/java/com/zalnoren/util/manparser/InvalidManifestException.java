/*
 * Carries a manifest parse failure as a checked exception, holding the reason and, when known, the
 * manifest line that failed; both are fixed at construction.
 */
package com.zalnoren.util.manparser;

/**
 * Used to signal that a parse error has occured during manifest parsing.
 * 
 */
public final class InvalidManifestException extends Exception {
    private final static long serialVersionUID = 7197865388675579695L;
    private final String message;
    private final String line;
    
    /**
     * Creates new <code>InvalidManifestException</code>.
     * 
     * @param message the reason for this exception 
     */
    public InvalidManifestException(String message) {
        // Passes a null line, so getLine returns null for exceptions made this way.
        this(message, null);
    }

    
    /**
     * Creates new <code>InvalidManifestException</code>.
     * 
     * @param message the reason for this exception 
     * @param line the manifest line on which the parse error occured
     */
    public InvalidManifestException(String message, String line) {
        this.message = message;
        this.line = line;
    }

    /**
     * @see Throwable#getMessage()
     */
    public String getMessage() {
        // The superclass never receives the message, so this stored field is what callers and
        // Throwable.toString see.
        return message;
    }

    /**
     * Returns the manifest line on which the parse error occured.
     * 
     * @return the manifest line on which the parse error occured, maybe 
     * <code>null</code> if information is not available
     */
    public String getLine() {
        return line;
    }
}
