package com.jalrafen.audiobible.data;

/**
 * Exception for handling missing or invalid properties.
 */
public class MissingPropertyException extends Exception {

    /**
     * Initializes a new instance of the MissingPropertyException class.
     * @param propertyName The name of the missing property.
     */
    public MissingPropertyException(String propertyName) {
        // Passes a null message, so only the property line appears.
        this(propertyName, null);
    }

    /**
     * Initializes a new instance of the MissingPropertyException class.
     * @param propertyName The name of the missing property.
     * @param message An optional additional message.
     */
    public MissingPropertyException(String propertyName, String message) {
        this(propertyName, message, null);
    }

    /**
     * Initializes a new instance of the MissingPropertyException class.
     * @param propertyName The name of the missing property.
     * @param message An optional additional message.
     * @param innerEx Any inner exception that may have caused this exception.
     */
    public MissingPropertyException(String propertyName, String message, Exception innerEx) {
        // The message reads "Missing or invalid property: 'name'", with the extra message on a new
        // line when it is not null.
        super("Missing or invalid property: '" + propertyName + "'" + (message != null ? "\n" + message : ""), innerEx);
    }
}
