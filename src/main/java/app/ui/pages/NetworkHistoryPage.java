/*
 * Shows a network's history in a RecyclerView. onPopupLayoutChanged builds the adapter, mapping
 * each entry class to its renderer and starting with a single progress placeholder. onResume then
 * calls populateItems, which either fills fixed explanatory sections when the network is not
 * cloud-linked or requests the history from the cloud, whose reply goes to HistoryCallback.
 * restoreSnapshot starts a cloud restore handled by NetworkRestoreCallback, and dismissProgress
 * clears the shared alertShowing flag. network must be set before the page resumes, and the
 * unlinked path needs historyAdapter already built.
 */
package app.ui.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer.DescriptionRenderer;
import veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer.ItemRenderer;
import veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer.ProgressRenderer;
import veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer.SectionRenderer;

import app.cloud.ResultCode;
import app.core.screens.more.setup.history.list.entries.DescriptionEntry;
import app.core.screens.more.setup.history.list.entries.HistoryEntry;
import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import app.core.screens.more.setup.history.list.entries.ProgressEntry;
import app.core.screens.more.setup.history.list.entries.SectionEntry;
import app.core.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import app.core.widget.recycler.adapter.DividerDecoration;
import app.core.ui.list.adapter.RendererAdapter;
import app.core.ui.list.adapter.renderer.RendererRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkHistoryPage extends BaseFragment {

    public static final int DEFAULT_MODE = 0;
    public RendererAdapter<HistoryEntry> historyAdapter;
    public Unit network;

    public enum RestoreAction {
        ActionRestore, ActionResolveDevices
    }

    @Override
    public boolean updateNavigation(boolean bottomSheetVisible) {
        // The action bar is rebuilt only when the base class accepts the update, and that result
        // is passed through unchanged.
        if (super.updateNavigation(bottomSheetVisible)) {
            ActionBarHost controller = getActionBarController();
            if (controller != null) {
                controller.resetViews(false, this);
                controller.setTitle(this.getString(R.string.networkHistory_title));
                // The "back" tag set here is what onClick matches to close the page.
                controller.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends one labelled paragraph of the names in the array, e.g. existing text "X" with
     * [{name:A},{name:B}] gives "X", a blank line, then "Label: A, B."; a null or empty array
     * leaves the builder untouched, and entries that are not objects or have an empty name are
     * skipped.
     */
    public final void appendNames(StringBuilder builder, int stringId, JSONArray array) {
        int length = array == null ? 0 : array.length();
        if (length == 0) {
            return;
        }

        // The blank line only separates paragraphs, so the first paragraph starts with no leading
        // gap.
        if (builder.length() > 0) {
            builder.append("\n\n");
        }
        builder.append(getResources().getString(stringId)).append(": ");
        for (int i = 0; i < length; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                String name = object.optString("name");
                if (!TextUtils.isEmpty(name)) {
                    if (i > 0) {
                        builder.append(", ");
                    }
                    builder.append(name);
                }
            }
        }

        builder.append('.');
    }

    public final void populateItems() {
        // With no cloud link the list is replaced by two fixed header-and-description pairs, which
        // also removes the progress placeholder.
        if (!network.isCloudLinked()) {

            RendererAdapter<HistoryEntry> adapter = historyAdapter;
            List<HistoryEntry> entries = new LinkedList<>();
            // Backups list section
            SectionEntry backupSection = new SectionEntry(getString(R.string.networkHistory_backup_header));
            DescriptionEntry backupEntry = new DescriptionEntry(getString(R.string.networkHistory_backupsInfo));
            entries.add(backupSection);
            entries.add(backupEntry);

            // Snapshot
            SectionEntry snapshotSection = new SectionEntry(getString(R.string.networkHistory_snapshot_header));
            DescriptionEntry snapshotEntry = new DescriptionEntry(getString(R.string.networkHistory_snapshotInfo));
            entries.add(snapshotSection);
            entries.add(snapshotEntry);

            adapter.setItems(entries);

        } else {
            fetchHistory(network);
        }
    }

    public final void fetchHistory(Unit network) {
        CloudConnector connector = Casa.instance.cloudConnector;
        HistoryCallback callback = new HistoryCallback(this);

        // A missing network or id reports failure straight to the same callback, so failure goes
        // through the same handler as a request reply.
        if (network == null || network.id == null) {
            callback.onResult(ResultCode.ResultFailed, null);
        } else {
            // Example: id 42 gives the path network/42/history, sent as a GET with the network's
            // session and no body, expecting a JSON array back.
            String path = "network/" + network.id + "/history";
            connector.sendRequest(path, "retrieveNetworkHistory " + path + ": ", network.session, true,
                    "GET", null, CloudConnector.ResponseFormat.JsonArray, callback);
        }
    }

    public final void restoreSnapshot(Unit network2, NetworkHistoryEntry networkHistory) {
        // The alert flag is cleared before the restore request starts; the callback receives the
        // outcome.
        UiUtils.alertShowing = false;
        Casa app = Casa.instance;
        CloudConnector connector = app.cloudConnector;
        connector.networkRestoreResolve(network2, networkHistory.id, 0,
                new NetworkRestoreCallback(this));
    }

    /**
     * Ends a restore, whatever its outcome: the screen takes input again.
     */
    public final void dismissProgress() {
        UiUtils.alertShowing = false;
    }

    /**
     * True only for a non-null array with at least one element.
     */
    public static boolean hasEntries(JSONArray array) {
        return array != null && array.length() > 0;
    }

    @Override
    public void onResume() {
        // Repopulated on every resume so the list follows the network's current link state.
        super.onResume();
        populateItems();
    }

    @Override
    public void onPopupLayoutChanged() {
        View mainView = getView();
        // Before the view exists there is no list to attach the adapter to.
        if (mainView == null) {
            return;
        }
        RecyclerView recyclerView = mainView.findViewById(R.id.network_history_list);
        // Each entry class maps to the renderer class that draws it; the registry built from this
        // map answers the view type of each entry class.
        Map rendererMappings = new LinkedHashMap<>();

        rendererMappings.put(SectionEntry.class, SectionRenderer.class);
        rendererMappings.put(NetworkHistoryEntry.class, ItemRenderer.class);
        rendererMappings.put(ProgressEntry.class, ProgressRenderer.class);
        rendererMappings.put(DescriptionEntry.class, DescriptionRenderer.class);


        RendererRegistry viewTypeMapper = new RendererRegistry<>(rendererMappings);
        // The adapter starts with the one-item progress list until populateItems replaces it.
        historyAdapter = new RendererAdapter<>(viewTypeMapper, createPlaceholderList());

        // The description and progress view types are handed to the divider decoration as its
        // hidden list.
        List<Integer> hides = Arrays.asList(viewTypeMapper.getViewType(DescriptionEntry.class), viewTypeMapper.getViewType(ProgressEntry.class));
        recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext(), 1, hides));
        recyclerView.setAdapter(historyAdapter);


        // The selected network and group are synced with the top main page when one is open.
        MainPage mainPage = Casa.instance.mainUi.getTopMainPage();
        if (mainPage != null) {
            Casa.instance.mainUi.setSelectedNetwork(mainPage.unitModel, false);
            Casa.instance.mainUi.setSelectedGroup(mainPage.groupModel);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        return inflater.inflate(R.layout.network_history_page, container, false);
    }

    @Override
    public void onClick(View view) {
        // Only the back and cancel tags close the page; other clicks are ignored.
        if (view.getTag() == "back" || view.getTag() == "cancel") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        }
    }

    public static List<HistoryEntry> createPlaceholderList() {
        // A single progress entry, in an immutable list, fills the list until the real entries are
        // set.
        return Collections.singletonList(new ProgressEntry());
    }
}
