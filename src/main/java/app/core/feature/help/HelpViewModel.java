package app.core.feature.help;

import androidx.lifecycle.ViewModel;

/**
 * View model of the help dialog.
 */
public class HelpViewModel extends ViewModel {
}
