/*
 * Keeps a list of listener objects and delivers events to each of them on the main thread. Callers
 * register with addSync, and notifyEvent posts one task per registered listener to the main
 * looper; the list itself is the lock for every change and iteration.
 */
package com.jalrafen.audiobible.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNotifier<T> {

    private final Logger _logger = LoggerFactory.getLogger( getClass() );

    protected Logger getLogger() { return _logger; }

    /**
     * Registration order is kept, and addSync rejects a listener already present by equals.
     */
    private final ArrayList<T> _syncs = new ArrayList<>();
    protected ArrayList<T> getSyncs() { return _syncs; }

    public void addSync(T sync ) {

        synchronized ( getSyncs() ) {

            if ( !getSyncs().contains( sync) )
                getSyncs().add( sync );

        }

    }

    public void removeSync(T sync ) {

        synchronized ( getSyncs() ) {

            getSyncs().remove( sync );

        }

    }


    public interface EventRunner<T> {
        void run( T sync );
    }

    public void notifyEvent( final EventRunner<T> runner ) {
        if ( runner == null )
            return;

        synchronized ( getSyncs() ) {

            for (final T sync : getSyncs() ) {

                // Delivery runs later on the main thread, after the lock is released, so a
                // listener removed in between still gets the already posted event.
                new Handler( Looper.getMainLooper() ).post( () -> {

                    try {

                        runner.run( sync );

                    } catch ( Exception e ) {
                        // Failures are logged, and the other listeners' posted deliveries still
                        // run.
                        getLogger().error( "Error sending event notification", e );

                        // Drop the sync whose notification failed.
                        removeSync( sync );

                    }

                } );

            }

        }

    }

}
