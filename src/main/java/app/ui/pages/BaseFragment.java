package app.ui.pages;

/**
 * The page base most pages extend: a PopupFragment (create() makes any page).
 */
public class BaseFragment extends PopupFragment {
}
