/*
 * Carries Xindice helper failures as one checked exception type, with a default message, a custom
 * message, or a message plus the wrapped cause.
 */
package edu.melnerix.extreme.util.xindice_db;

/**
 * Thrown when a Xindice database error occurs
 */
public class DBException extends Exception
{
    public DBException()
    {
        super("Exception while inside Xindice Utils");
    }

    public DBException(String errorMessage)
    {
        super(errorMessage);
    }

    public DBException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
