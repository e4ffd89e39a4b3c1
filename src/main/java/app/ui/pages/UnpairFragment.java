/*
 * Drives the screen that unpairs a Bluetooth device. Setting up the layout fills in the icon, name
 * and help text and wires the start button. A click queues an UnpairCommand whose listener is this
 * fragment, and state changes move the UI between running, failed and succeeded. While an unpair
 * runs, a 100 ms Timer with an UnpairTimerTask built on this fragment drives run(), which fills
 * the progress bar from elapsed time and treats a device that no longer reports paired as success.
 * The done flag, set by onPause, makes later callbacks and all clicks except back do nothing.
 */
package app.ui.pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.Command;
import app.bluetooth.device.UnpairCommand;
import app.bluetooth.device.UnpairListener;
import app.bluetooth.device.UnpairState;
import app.device.Device;
import app.model.Fixture;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class UnpairFragment extends BaseFragment implements Runnable, UnpairListener
{
    /**
     * The state handlers set this to started or succeeded, and each click resets it to none; a
     * later failure resets the UI only when this is not succeeded.
     */
    public UnpairState state = UnpairState.UnpairStateNone;
    public BluetoothConnector connector;
    public Device network;
    public Timer timer;
    public TimerTask timerTask;
    public ProgressBar progressBar;
    public TextView startButton;
    public TextView labelView;
    /**
     * True after onPause until the layout is set up again. It guards every callback, so a paused
     * page ignores late results.
     */
    public boolean done;
    /**
     * The wall-clock time in millis when the timer started; run() subtracts it to get the elapsed
     * time.
     */
    public long startTime;

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes what onPopupLayoutChanged set up: the page-busy flag, the timer and the
        // keep-screen-on flag. done is set so that callbacks arriving after the pause change
        // nothing.
        Casa.instance.mainUi.pageBusy = false;
        stopTimer();
        done = true;
        Casa.instance.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @Override
    public View createChildView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        Log2.debug( this + "onCreateView" );
        return inflater.inflate( R.layout.unpair_page, container, false );
    }

    @Override
    public void onPopupLayoutChanged()
    {
        View v = getView();
        if ( v == null )
            return;
        Casa.instance.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        v.setBackgroundColor( UiUtils.getColor( Casa.instance, R.color.lightbackground ) );
        Casa.instance.mainUi.pageBusy = true;
        ImageView imageView = ( ImageView ) v.findViewById( R.id.unpair_icon );
        imageView.setAdjustViewBounds( true );
        Bitmap bitmap = network.getFixture().getIcon();
        if ( bitmap != null )
        {
            imageView.setImageBitmap( bitmap );
            Log2.debug( this + "set icon" );
        }
        TextView name = ( TextView ) v.findViewById( R.id.unpair_name );

        // The name falls back from the unit name to the fixture model to the device name, and an
        // empty string counts as missing. If all three are missing, the layout's own text stays.
        Unit unit = ( network != null ? network.getUnit() : null );
        Fixture fixture = ( network != null ? network.getFixture() : null );

        String str = ( unit != null ? unit.name() : null );
        if ( str == null || str.isEmpty() )
        {
            str = ( fixture != null ? fixture.model : null );
            if ( str == null || str.isEmpty() )
                str = ( network != null ? network.name() : null );
        }

        if ( str != null && !str.isEmpty() )
            name.setText( str );

        labelView = ( TextView ) v.findViewById( R.id.unpair_label );
        labelView.setText( Html.fromHtml( UiUtils.getString( Casa.instance, network.getFixture().isPushButtonType() ? R.string.unpair_clickHelpSwitch : R.string.unpair_clickHelp ) ) );

        progressBar = ( ProgressBar ) v.findViewById( R.id.unpair_progress );
        // The bar stays hidden and full until a run starts. Its max of 10000 matches the
        // millisecond cap in run(), so progress reads as elapsed time out of ten seconds.
        progressBar.setAlpha( 0.0f );
        progressBar.setMax( 10000 );
        progressBar.setProgress( 10000 );

        startButton = ( TextView ) v.findViewById( R.id.unpair_start );
        startButton.setOnClickListener( this );
        done = false;
    }

    @Override
    public boolean updateNavigation( boolean force )
    {
        if ( super.updateNavigation( force ) )
        {
            ActionBarHost bar = getActionBarController();
            if ( bar != null )
            {
                bar.setTitleResource( R.string.unpair_title );
                bar.setLeftText( UiUtils.getString( Casa.instance, R.string.btn_back ), "back", UiUtils.getDrawable( Casa.instance, R.drawable.icon_back ), this, Boolean.TRUE );
            }
            return true;
        }
        return false;
    }

    @Override
    public void onUnpairStateChanged( UnpairState state )
    {
        if ( done )
            return;
        switch ( state.ordinal() )
        {
            // unpairing finished
            case 2:
                onUnpairSucceeded();
                break;
            // unpairing failed
            case 3:
                Log2.debug( "unpair failed" );
                if ( !done )
                {
                    // A failure that arrives after success keeps the success text and only stops
                    // the timer.
                    if ( this.state != UnpairState.UnpairStateSucceeded )
                    {
                        progressBar.setAlpha( 0.0f );
                        startButton.setEnabled( true );
                        startButton.setTextColor( UiUtils.getColor( Casa.instance, R.color.highlightColor ) );
                        startButton.setVisibility( View.VISIBLE );
                        startButton.setAlpha( 1.0f );
                        labelView.setText( network.getFixture().isPushButtonType() ? R.string.unpair_failureSwitch : R.string.unpair_failure );
                    }
                    stopTimer();
                }
                break;
            // unpairing started
            case 1:
                this.state = state;
                Log2.debug( "unpair start" );
                progressBar.setAlpha( 1.0f );
                startButton.setVisibility( View.INVISIBLE );
                // If a timer is still running, no new one is made and startTime is kept; stopTimer
                // nulls the field, so the next start creates one.
                if ( timer == null )
                {
                    timer = new Timer();
                    timerTask = new UnpairTimerTask( this );
                    startTime = System.currentTimeMillis();
                    long delay = 100;
                    timer.schedule( timerTask, 0, delay );
                }
                break;
        }
    }

    @Override
    public void onClick( View v )
    {
        Object tag = v.getTag();
        // Back is handled before the done check, so the page can be left even after a pause.
        if ( tag == "back" )
        {
            UiUtils.closePage( Casa.instance, parentPage, this );
            return;
        }
        if ( done )
            return;
        if ( connector == null )
            return;

        // Dims and disables the button for this attempt; only the failure branch enables it again.
        startButton.setEnabled( false );
        startButton.setAlpha( 0.5f );
        startButton.setTextColor( UiUtils.getColor( Casa.instance, R.color.textbuttonpressed ) );

        state = UnpairState.UnpairStateNone;

        Device network = this.network;
        UnpairListener resultCallback = this;

        {
            UUID serialNumberText = BluetoothConnector.BtServiceId;
            // A missing or non-Bluetooth device is reported as failed straight away, and that
            // re-enables the button within the same call.
            if ( network == null || !network.isBluetoothDevice() )
            {
                resultCallback.onUnpairStateChanged( UnpairState.UnpairStateFailed );
            }
            else
            {
                BtDevice device = ( BtDevice ) network;
                Command command = new UnpairCommand( device, device, resultCallback );
                // The command times out after 15 seconds, which is longer than the 10-second
                // progress bar.
                command.timeoutMillis = 15000;
                device.addAction( command );
            }
        }
    }

    /**
     * Entered from the success state and also from run() when the device no longer reports paired.
     */
    public final void onUnpairSucceeded()
    {
        Log2.debug( "unpair ok" );
        if ( done )
            return;
        state = UnpairState.UnpairStateSucceeded;
        progressBar.setAlpha( 0.0f );
        stopTimer();
        labelView.setText( network.getFixture().isPushButtonType() ? R.string.unpair_successSwitch : R.string.unpair_success );
        new Thread( new DelayedCheckTask( this ) ).start();
    }

    public final void stopTimer()
    {
        // Each field is checked before use, so calling this with no timer running does nothing.
        if ( timerTask != null )
        {
            timerTask.cancel();
            timerTask = null;
        }
        if ( timer != null )
        {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void run()
    {
        long ms = System.currentTimeMillis();

        ms = ms - startTime;
        // Elapsed time is capped at 10000 ms, and the timer also stops there. For example, 2500 ms
        // elapsed shows a quarter-filled bar.
        if ( ms >= 10000 )
        {
            ms = 10000;
            stopTimer();
        }
        // This check comes after the cap, so at ten seconds the timer is stopped even when the
        // page is already paused.
        if ( done )
            return;

        progressBar.setProgress( ( int ) ( ms ) );
        if ( !network.isPaired() )
            onUnpairSucceeded();
    }
}
