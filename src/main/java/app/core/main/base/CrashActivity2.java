/*
 * Gives subclasses one place to build their view model: onCreate runs the platform setup first,
 * then stores the hook's result in the shared field.
 */
package app.core.main.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;

/**
 * Base activity: creates the activity's view model through the subclass hook once the activity is
 * created.
 */
public abstract class CrashActivity2 extends AppCompatActivity {
    public ViewModel viewModel;

    /**
     * The subclass supplies its view model; it is called from onCreate, after injection.
     */
    public abstract ViewModel provideViewModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the hook sees a created activity. viewModel stays null
        // before this point.
        viewModel = provideViewModel();
    }
}
