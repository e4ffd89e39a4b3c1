/*
 * Implements both callback interfaces. Each constructor fills only the page its path reads: the
 * access answer uses the setup page and the cloud answer uses the history page. The access path
 * creates the history page, hands it the network and shows it. The cloud path parses the JSON into
 * two lists where the answer arrives, then posts a NetworkHistoryUpdater to the UI thread to
 * display them.
 */
package app.ui.pages;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cloud.ResultCode;
import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * Network history in two steps: the access answer of the setup hub's history row opens the
 * history page, and the cloud answer to the history request fills that page with the backups and
 * snapshots it lists.
 */
public final class HistoryCallback implements app.bluetooth.device.ResultCallback, app.cloud.ResultCallback {
    public final NetworkSetupFragment setupPage;
    public final NetworkHistoryPage historyPage;

    public HistoryCallback(NetworkSetupFragment setupPage) {
        this.setupPage = setupPage;
        this.historyPage = null;
    }

    public HistoryCallback(NetworkHistoryPage historyPage) {
        this.setupPage = null;
        this.historyPage = historyPage;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        // The history page is created under the setup page's parent, and its network is set before
        // showPage. The cast relies on create returning an instance of the named class.
        BaseFragment created = BaseFragment.create(NetworkHistoryPage.class.getName(), setupPage.parentPage, null, null);
        ((NetworkHistoryPage) created).network = setupPage.network;
        UI.showPage(created, "NetworkHistoryPage", true, true);
    }

    /**
     * Each entry of the array is {"id", "type": "backup" or "snapshot", "description", "created"
     * in ms}. A failed request shows both sections empty.
     */
    @Override
    public final void onResult(ResultCode code, Object data) {
        // Both lists start empty, so a non-OK code, or data that is not a JSONArray, still reaches
        // the updater with empty sections.
        List<NetworkHistoryEntry> backups = new LinkedList<>();
        List<NetworkHistoryEntry> snapshots = new LinkedList<>();
        if (code == ResultCode.ResultOk && data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            // One formatter serves the whole loop. A missing "created" field gives 0 through
            // optLong, which formats as the epoch.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Array entries that are not objects are skipped instead of failing the whole
                // list.
                if (item == null) {
                    continue;
                }
                String date = format.format(new Date(item.optLong("created")));
                String description = item.optString("description");
                // With an empty description the entry's title is the formatted date; the date is
                // also kept as the detail either way.
                NetworkHistoryEntry entry = new NetworkHistoryEntry(description.isEmpty() ? date : description, new NetworkHistoryActions(historyPage));
                // A missing id becomes 0 through optInt.
                entry.id = item.optInt("id");
                // After this, any type other than "snapshot", including a missing one, puts the
                // entry under backups.
                entry.detail = date;
                ("snapshot".equals(item.optString("type")) ? snapshots : backups).add(entry);
            }
        }
        // The page's views are changed only inside the posted updater, on the activity's UI
        // thread.
        Casa.instance.runOnUiThread(new NetworkHistoryUpdater(historyPage, backups, snapshots));
    }
}
