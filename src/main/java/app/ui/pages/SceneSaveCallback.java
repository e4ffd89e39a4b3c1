/*
 * Handles the answer to an unpair authentication. The outcome is always posted to the UI thread as
 * an UnpairStatusUpdate for the request. Only when authentication succeeded is the unit removed
 * from the network, if both are set, and the request's device unpaired through the domain.
 */
package app.ui.pages;

import app.auth.AuthCallback;
import app.model.Unit;

import veldenia.ambi.ui.Casa;

public final class SceneSaveCallback
    implements AuthCallback
{

    public final UnitPage.UnpairRequest owner;
    public final app.core.model.Unit network;
    public final Unit unit;

    @Override
    public final void onAuthenticated(boolean flag)
    {
        UnitPage.UnpairRequest request = owner;
        app.core.model.Unit network1 = network;
        Unit unit1 = unit;
        Casa.instance.runOnUiThread(new UnpairStatusUpdate(request, flag));
        if(flag)
        {
            if(network1 != null && unit1 != null)
                network1.removeUnit(unit1);
            Casa.instance.domain.unpairDevice(request.device);
        }
    }

    public SceneSaveCallback(UnitPage.UnpairRequest unpairrequest, app.core.model.Unit network1, Unit unit1)
    {
        owner = unpairrequest;
        network = network1;
        unit = unit1;
    }
}
