/*
 * An empty abstract base type that declares no fields or methods.
 */
package com.jalrafen.audiobible.util;

public abstract class EventSync {

}
