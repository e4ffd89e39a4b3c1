/*
 * Continues a network update once cloud sync reports back to its NetworkUpdater owner. A failure
 * hands off to onFailure. Otherwise the update may first require Bluetooth; it then notifies the
 * owner's callback, commits or attaches the key store, shows a syncing dialog and schedules
 * SyncDelayedTask after one second.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.cloud.FeedbackCallback;
import app.model.FixtureType;
import app.model.KeyStore;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;

import java.util.Iterator;

public final class SyncResultListener implements FeedbackCallback
{
    /** OWNER */
    public final NetworkUpdater r;

    public SyncResultListener( NetworkUpdater r )
    {
        this.r = r;
    }

    @Override
    public final void onFeedback( boolean success )
    {
        final NetworkUpdater r = this.r;

        if ( !success )
        {
            r.onFailure();
            return;
        }

        if ( r.keyStore != null )
        {
            // check if we need bluetooth

            Iterator<Unit> units = r.host.getUnits().iterator();
            // Becomes true at the first updatable unit that is neither a battery switch nor a
            // battery sensor, and that ends the scan.
            boolean x = false;
            while ( !x && units.hasNext() )
            {
                Unit unit = units.next();
                if ( unit.isUpdatable() )
                {
                    FixtureType type = unit.fixtureType.fixtureType;
                    x = ( type != FixtureType.FixtureTypeBatterySwitch && type != FixtureType.FixtureTypeBatterySensor );
                }
            }
            if ( x )
            {
                r.updating = true;
                // Without a runner on the gateway link, the flow stops at the Bluetooth dialog,
                // and the callback, the key store and the sync dialog are all skipped.
                if ( r.host.gatewayLink.runner == null )
                {
                    r.showDialog( R.string.msg_updateNeedsBluetooth, R.string.btn_ok, -1, false, new BluetoothNeededHandler( r ) );
                    return;
                }
            }
        }
        Log2.debug( r + " syncWithCloud" );

        ResultCallback callback = r.callback;
        if ( callback != null )
            callback.onResult( true );

        KeyStore network = r.keyStore;
        if ( network != null )
        {
            // Reads the owner's flag, which the scan above can set but never clears.
            if ( r.updating )
            {
                KeyStoreCommitCallback onKeyStoreCommitted = new KeyStoreCommitCallback( r );
                if ( network.changed )
                {
                    Log2.debug( network + " commitPhaseOne: " + network.network );
                    network.session = onKeyStoreCommitted;
                    app.core.model.Unit n = network.network;
                    n.keyStorePending = network;
                    // The revision goes up on every commit. For example, 1999 becomes 2000, and
                    // the unit's generation is bumped as well.
                    if ( ++network.revision >= 2000 )
                        n.bumpGeneration();
                    network.network.notifyChanged();
                }
            }
            else
            {
                network.attach();
            }
        }

        r.showDialog( R.string.msg_synchronizingNetworkWithCloud, -1, -1, true, null );
        UiUtils.runDelayed( r.getCasa(), new SyncDelayedTask( r ), 1000 );
    }
}
