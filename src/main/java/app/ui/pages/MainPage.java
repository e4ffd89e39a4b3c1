/*
 * Hosts a bottom navigation bar and swaps tab pages into a content container, either for a network
 * or site or, when scenePage is set, for a scene. refreshTabs builds the menu items from the
 * models that are set; onNavigationItemSelected maps an item id to a page class and tag, finds or
 * creates that page and shows it; refreshPages then hands the current unit and site to every page
 * it finds by tag. pageTag prefixes tags with Scene and Nested, so scene and nested hosts keep
 * their own page instances. The selected tab's menu order lives in tabIndex, is saved to and
 * restored from the instance state bundle, and is reselected in onPopupLayoutChanged.
 */
package app.ui.pages;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.model.Unit;
import app.model.SceneType;
import app.model.Site;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainPage extends BaseFragment implements BottomNavigationView.OnNavigationItemSelectedListener {

	/**
	 * States pair with tabColors by index: a checked tab gets highlightColor, others tabGrayColor.
	 */
	public final int[][] tabStates = new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
	public final int[] tabColors = new int[]{UiUtils.highlightColor, UiUtils.tabGrayColor};
	/**
	 * Filled in setModels or onPopupLayoutChanged; addMenuItem and showMain dereference it.
	 */
	public Domain domain;
	public Unit unitModel;
	public Site groupModel;
	/**
	 * Menu order of the selected tab, not its item id.
	 */
	public int tabIndex;
	public boolean restoring;
	/**
	 * Adds the Nested tag prefix and a back button, and on scene pages hides the settings tab.
	 */
	public boolean nested;
	/**
	 * When set, pages go into R.id.container, tags get the Scene prefix, the lamps tab calls
	 * showSegment and refreshPages does nothing.
	 */
	public ScenePage scenePage;
	/**
	 * findPage returns addedPage for addedTag; both are set only while onNavigationItemSelected
	 * refreshes pages.
	 */
	public String addedTag;
	public BaseFragment addedPage;

	public final void addMenuItem(Menu menu, int itemId, int order, int icon, int textId) {
		String title = UiUtils.getString(Casa.instance, textId);
		// The SkyLux variant shows titles in upper case for the current locale.
		MenuItem item = menu.add(0, itemId, order, domain.isVendor(VariantConfig.Variant.SkyLux) ? title.toUpperCase(Casa.instance.getResources().getConfiguration().locale) : title);
		if (Casa.instance.mainUi.isNotOcchioOrSkyLux()) {
			Drawable image = UiUtils.getDrawable(Casa.instance, icon);
			// mutate keeps tinting of this icon from changing the drawable state shared with other
			// users of the same resource.
			item.setIcon(image.mutate());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Order 1 is the photos tab only without a site. Leaving it while a full-size photo is
		// open and not rotated away restores the orientation the photo page saved; -1 means
		// nothing was saved.
		if (tabIndex == 1 && groupModel == null) {
			GalleryPage page = findGalleryPage();
			if (page != null) {
				PhotoPage photoPage;
				Fragment openPage = page.openPage;
				if (openPage instanceof PhotoPage) {
					Log2.debug("found big photo");
					photoPage = (PhotoPage) openPage;
				} else {
					photoPage = null;
				}
				if (photoPage != null) {
					if (!photoPage.rotatedAway) {
						int oldOrientation = photoPage.savedOrientation;
						if (oldOrientation != -1) {
							Casa.instance.setRequestedOrientation(oldOrientation);
						}
					}
				}
			}
		}
	}

	/**
	 * Whatever fragment sits in the container is detached first; with addBack the child is added
	 * under tag, otherwise it is re-shown by a detach followed by an attach.
	 */
	public void showPage(PopupFragment child, String tag, boolean addBack) {
		FragmentManager fm = getRootFragmentManager();
		FragmentTransaction transaction = UiUtils.beginTransaction(fm);
		int content = R.id.main;
		if (scenePage != null) {
			content = R.id.container;
		}
		Fragment myChild = fm.findFragmentById(content);
		if (myChild != null && !myChild.isDetached()) {
			transaction.detach(myChild);
		}
		if (addBack) {
			if (scenePage != null) {
				content = R.id.container;
			}
			transaction.add(content, child, tag);
		} else {
			transaction.detach(child);
			// Two transactions: androidx keeps the view of a fragment detached and attached in one.
			transaction.commit();
			transaction = UiUtils.beginTransaction(fm);
			transaction.attach(child);
		}
		transaction.commit();
	}

	/**
	 * Rebuilds the tab styling and menu. Without a site and scene: lamps 0, photos 1, scenes 2,
	 * more 3, ending with index 4; with a site: networks 0, scenes 1, more 2, index 3. So index
	 * equals the count of items added.
	 */
	public void refreshTabs(boolean reload) {
		BottomNavigationView nvg = getNavigationView();
		if (nvg != null) {
			int textStyle;
			if (Casa.instance.mainUi.isNotOcchioOrSkyLux()) {
				textStyle = R.style.TextAppearance_BottomNavigationView_Normal;
			} else {
				textStyle = R.style.TextAppearance_BottomNavigationView_Large;
			}
			nvg.setItemTextAppearanceActive(textStyle);
			nvg.setItemTextAppearanceInactive(textStyle);
			ColorStateList tintList = new ColorStateList(tabStates, tabColors);
			nvg.setItemTextColor(tintList);
			nvg.setItemIconTintList(tintList);
			nvg.setBackgroundColor(ContextCompat.getColor(Casa.instance, R.color.tabbackground));
			Menu menu = nvg.getMenu();
			menu.clear();
			int index = 0;
			if (groupModel != null) {
				addMenuItem(menu, 6001, 0, R.drawable.icon_network, R.string.tab_networks_title);
				index = 1;
			} else {
				addMenuItem(menu, 6010, 0, R.drawable.icon_lamp, R.string.tab_lamps_title);
				addMenuItem(menu, 6011, 1, R.drawable.icon_gallery, R.string.tab_photos_title);
				index = 2;
			}
			if (scenePage == null) {
				int i = index + 1;
				addMenuItem(menu, 6020, index, R.drawable.icon_scene, R.string.tab_scenes_title);
				index = i + 1;
				addMenuItem(menu, 6021, i, R.drawable.icon_more, R.string.tab_more_title);
			} else if (!nested) {
				addMenuItem(menu, 6022, index, R.drawable.icon_scene, R.string.tab_settings_title);
				index++;
			}
			Log2.debug(this + "refreshNavigation: index of final menu item = " + index);
			GalleryPage pg = findGalleryPage();
			// With reload, an open full-size photo is flagged to reload.
			if (reload && pg != null) {
				Fragment openPage = pg.openPage;
				if (openPage instanceof PhotoPage) {
					((PhotoPage) openPage).reloadPending = true;
				}
			}
			nvg.setOnNavigationItemSelectedListener(this);
			Casa.instance.mainUi.reattachHelpViews();
		}
	}

	/**
	 * A tab shows its page in the content container: the page kept under the tab's tag, or a new
	 * one, which the scene page configures when there is one. The pages then get the current
	 * network or site. On a scene page the lamps tab is the scene's unit selection.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Class<?> type;
		String tag;
		switch (item.getItemId()) {
			case 6001:
				type = UnitGridPage.class;
				tag = "NetworkGridPage";
				break;
			case 6010:
				type = UnitGridPage.class;
				tag = "UnitGridPage";
				break;
			case 6011:
				type = GalleryPage.class;
				tag = "GalleryPage";
				break;
			case 6020:
				type = SceneGridFragment.class;
				tag = "SceneGridPage";
				break;
			case 6021:
				type = MorePage.class;
				tag = "MorePage";
				break;
			case 6022:
				type = SceneSettingsPage.class;
				tag = "SceneSettingsPage";
				break;
			default:
				return false;
		}
		// Order is stored rather than the id, since onPopupLayoutChanged reselects by menu
		// position.
		tabIndex = item.getOrder();
		// On a scene page the lamps tab switches the scene's segment and no page is swapped.
		if (scenePage != null && type == UnitGridPage.class) {
			scenePage.showSegment();
		} else {
			tag = pageTag(tag);
			BaseFragment page = findPage(tag);
			boolean created = page == null;
			if (created) {
				// A new page gets this host as parent.
				page = BaseFragment.create(type.getName(), this, null, null);
			}
			if (scenePage != null) {
				// The settings class selects the settings segment; every other class selects the
				// unit selection segment.
				scenePage.segment = type == SceneSettingsPage.class ? SceneSegment.SegmentSettings : SceneSegment.SegmentSelect;
				scenePage.configureFragment(type, page);
			}
			// New pages are added to the container; a page found by tag is re-shown through detach
			// and attach.
			showPage(page, tag, created);
			// A page just committed is not found by its tag until the transaction has run.
			addedTag = created ? tag : null;
			addedPage = page;
			refreshPages();
			// Cleared so later lookups go back to the fragment manager.
			addedTag = null;
			addedPage = null;
		}
		updateActionBar();
		return true;
	}

	/**
	 * Resets the tab to order 0 and clears fixture references; for a site the unit page goes back
	 * to normal view mode.
	 */
	public void setModels(Unit network, Site site) {
		unitModel = network;
		groupModel = site;
		domain = Casa.instance.domain;
		Casa.instance.mainUi.setSelectedNetwork(network, false);
		Casa.instance.mainUi.setSelectedGroup(groupModel);
		domain.clearFixtureReferences();
		tabIndex = 0;
		if (groupModel != null) {
			UnitGridPage page = findUnitPage();
			if (page != null) {
				page.applyViewMode(UnitViewMode.UnitViewModeNormal);
			}
		}
	}

	/**
	 * goSplash leaves for the splash screen; otherwise the title and pages are refreshed for the
	 * current models.
	 */
	public final void showMain(boolean goSplash) {
		domain.clearFixtureReferences();
		if (goSplash) {
			Casa.instance.mainUi.returnToSplashScreen(null);
		} else {
			updateActionBar();
			refreshPages();
		}
	}

	/**
	 * Needs both the navigation view and an action bar host. Tab 6001 maps to no title, and a unit
	 * or site name replaces the tab title, e.g. the networks tab with a site shows the site name,
	 * and with neither model it shows "".
	 */
	public final void updateActionBar() {
		ActionBarHost mgr = getActionBarController();
		BottomNavigationView nvg = getNavigationView();
		if (!(nvg == null || mgr == null)) {
			int tabTitleId = 0;
			int titleId = nvg.getSelectedItemId();
			if (titleId == 6010) {
				tabTitleId = R.string.tab_lamps_title;
			} else if (titleId == 6011) {
				tabTitleId = R.string.tab_photos_title;
			} else if (titleId == 6020) {
				tabTitleId = R.string.tab_scenes_title;
			} else if (titleId == 6021) {
				tabTitleId = R.string.tab_more_title;
			} else if (titleId == 6022) {
				tabTitleId = R.string.tab_settings_title;
			}
			if (scenePage == null) {
				String title;
				if (tabTitleId != 0) {
					title = UiUtils.getString(Casa.instance, tabTitleId);
				} else {
					title = null;
				}
				if (unitModel != null) {
					title = unitModel.name;
				} else if (groupModel != null) {
					title = groupModel.name;
				}
				mgr.setTitle(!UiUtils.hasText(title) ? "" : title);
			} else {
				scenePage.updateToolbar(mgr);
			}
			String backTitle;
			// Only a nested host shows the back button, tagged "back" for onClick.
			if (nested) {
				backTitle = UiUtils.getString(Casa.instance, R.string.btn_back);
			} else {
				backTitle = null;
			}
			Drawable backImage = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
			Boolean backTint = Boolean.TRUE;
			TextView backButton = mgr.rootBar.getCustomView().findViewById(R.id.actionBarBack);
			if (backTitle != null) {
				mgr.setLeftTextAction(backTitle, "back", backImage, this, backTint, backButton);
				return;
			}
			mgr.setNavigationAction(null, null);
			ActionBarHost.hideText(backButton, true);
		}
	}

	/**
	 * Scene hosts skip this; each page found under its tag gets the current unit and site.
	 */
	public void refreshPages() {
		if (scenePage != null) {
			return;
		}
		UnitGridPage networks = findUnitPage();
		if (networks != null) {
			networks.setNetworkSite(unitModel, groupModel, null);
		}
		SceneGridFragment scenes = findScenePage();
		if (scenes != null) {
			scenes.setSource(unitModel, groupModel);
		}
		GalleryPage photo = findGalleryPage();
		if (photo != null) {
			photo.setGallery(unitModel, null);
		}
		MorePage more = null;
		BaseFragment page3 = findPage(pageTag("MorePage"));
		if (page3 instanceof MorePage) {
			more = (MorePage) page3;
		}
		if (more != null) {
			more.setContext(unitModel, groupModel);
		}
		UnitGridPage page4 = findNetworkPage();
		if (page4 != null) {
			page4.setNetworkSite(unitModel, groupModel, null);
		}
	}

	@Override
	public void onPopupLayoutChanged() {
		boolean isRestarted = Casa.instance.running;
		Casa.instance.running = false;
		Log2.debug("isRestarted " + isRestarted);
		if (!Casa.instance.isClosing()) {
			if (domain == null) {
				domain = Casa.instance.domain;
			}
			// With neither model set, the domain's current network and place are used.
			if (unitModel == null && groupModel == null) {
				unitModel = domain.currentNetwork;
				groupModel = domain.currentPlace;
			}
			refreshTabs(isRestarted);
			updateActionBar();
			if (!isRestarted) {
				Casa.instance.mainUi.pageBusy = false;
			}
			if (scenePage == null || scenePage.scene.getType() == SceneType.SceneTypeRegular) {
				BottomNavigationView nvg = getNavigationView();
				if (nvg != null) {
					Menu menu = nvg.getMenu();
					int countItem = menu.size();
					// Bounds check keeps a restored index valid for the current menu, e.g. index 3
					// on a three-item site menu is skipped.
					if (tabIndex >= 0 && tabIndex < countItem) {
						nvg.setSelectedItemId(menu.getItem(tabIndex).getItemId());
					}
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log2.debug(this + "onActivityCreated " + savedInstanceState);
		if (savedInstanceState != null) {
			// Also restored in createChildView; both read the "tabindex" key written by
			// onSaveInstanceState.
			tabIndex = savedInstanceState.getInt("tabindex");
			Log2.debug(this + "restored index " + tabIndex);
		}
	}

	@Override
	public void onClick(View widget) {
		Casa casa;
		if (widget.getTag() == "back") {
			casa = Casa.instance;
			UiUtils.closePage(casa, null, null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Casa.instance != null) {
			// The configuration work runs on a new thread, not on the calling thread.
			new Thread(new ConfigurationRunnable(this)).start();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log2.debug(this + "onSaveInstanceState, save index = " + tabIndex);
		outState.putInt("tabindex", tabIndex);
	}

	@Override
	public boolean updateNavigation(boolean active) {
		// The action bar is refreshed only when the base class accepts the change.
		if (!super.updateNavigation(active)) {
			return false;
		}
		updateActionBar();
		return true;
	}

	public final BaseFragment findPage(String tag) {
		BaseFragment result = null;
		if (tag != null) {
			FragmentManager fm = getRootFragmentManager();
			if (fm != null) {
				// A page added in the running navigation is returned directly, since the fragment
				// manager does not find it by tag yet.
				Fragment frag = tag.equals(addedTag) ? addedPage : fm.findFragmentByTag(tag);
				if (frag instanceof BaseFragment) {
					result = (BaseFragment) frag;
				}
			}
		}
		return result;
	}

	public final GalleryPage findGalleryPage() {
		BaseFragment page = findPage(pageTag("GalleryPage"));
		if (page instanceof GalleryPage) {
			return (GalleryPage) page;
		}
		return null;
	}

	public BottomNavigationView getNavigationView() {
		// Null before the view exists or after it is destroyed, so callers check the result.
		View root = getView();
		if (root == null) {
			return null;
		}
		return root.findViewById(R.id.navigation);
	}

	public UnitGridPage findNetworkPage() {
		BaseFragment page = findPage(pageTag("NetworkGridPage"));
		if (page instanceof UnitGridPage) {
			return (UnitGridPage) page;
		}
		return null;
	}

	public final SceneGridFragment findScenePage() {
		BaseFragment page = findPage(pageTag("SceneGridPage"));
		if (page instanceof SceneGridFragment) {
			return (SceneGridFragment) page;
		}
		return null;
	}

	/**
	 * Example: on a nested scene host "UnitGridPage" becomes "NestedSceneUnitGridPage".
	 */
	public final String pageTag(String tag) {
		if (scenePage != null) {
			tag = "Scene" + tag;
		}
		if (nested) {
			tag = "Nested" + tag;
		}
		return tag;
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this + "onCreateView " + savedInstanceState);
		if (savedInstanceState != null) {
			tabIndex = savedInstanceState.getInt("tabindex");
			Log2.debug(this + "restored index " + tabIndex);
		}
		View result = inflater.inflate(R.layout.casamain, container, false);
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches this host from the domain's listeners when a domain was set.
		if (domain != null) {
			domain.removeListener(this);
		}
	}

	@Override
	public String toString() {
		// Appends the nested flag, as seen in this class's debug logs.
		StringBuilder func = new StringBuilder(super.toString());
		func.append("{nested=");
		func.append(nested);
		func.append("}: ");
		return func.toString();
	}

	public UnitGridPage findUnitPage() {
		BaseFragment specific = findPage(pageTag("UnitGridPage"));
		if (specific instanceof UnitGridPage) {
			return (UnitGridPage) specific;
		}
		return null;
	}

}
