/*
 * Checked exception carrying a message and an optional cause; the one-argument form passes a null
 * cause.
 */
package com.jalrafen.audiobible.login;

public class UserNotLoggedInException extends Exception
{
    public UserNotLoggedInException(String message)
    {
        this(message, null);
    }

    public UserNotLoggedInException(String message, Exception inner)
    {
        super(message, inner);
    }
}
