package app.core.ui.main.devices.presentation;

import androidx.lifecycle.ViewModel;

/**
 * View model of the devices screen.
 */
public class DeviceViewModel extends ViewModel {
}
