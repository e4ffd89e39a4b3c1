/*
 * Closes the language page before reading the choice, so it closes even when the language stays
 * the same.
 */
package app.ui.pages;

import android.view.View;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import app.util.UiUtils;

import java.util.List;
import java.util.Objects;

/**
 * A row of the language list: row 0 is the device default, row n the n-th supported language. A
 * new choice is stored and the app restarts its screens in that language.
 */
public final class LanguageSelectListener implements View.OnClickListener {
    public final SettingsPage page;
    public final List<String> languages;

    public LanguageSelectListener(SettingsPage page, List<String> languages) {
        this.page = page;
        this.languages = languages;
    }

    @Override
    public final void onClick(View view) {
        UiUtils.closePage(Casa.instance, page.parentPage, page);
        // The row's tag must be an Integer, or the cast fails.
        int index = (Integer) view.getTag();
        // Row n maps to list position n-1: with ["de", "fr"], tag 2 gives "fr". Tag 0, or any
        // index past the list, gives null, the device default.
        String language = index > 0 && index <= languages.size() ? languages.get(index - 1) : null;
        Domain domain = Casa.instance.domain;
        // Objects.equals handles null on both sides, so choosing the current setting again does
        // nothing; startOver runs only after the save.
        if (!Objects.equals(language, domain.preferredUiLanguage)) {
            domain.preferredUiLanguage = language;
            domain.save();
            Casa.instance.startOver();
        }
    }
}
