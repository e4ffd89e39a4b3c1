/*
 * Applies a theme choice: the tapped view's tag holds the theme number, and the activity is
 * recreated only when it differs from the stored theme.
 */
package app.ui.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

import java.util.Objects;

public final class ThemeSelectListener implements View.OnClickListener
{
    public final ThemeSelectPage owner;
    
    public ThemeSelectListener(final ThemeSelectPage _owner)
    {
        this.owner = _owner;
    }
    
    @Override
    public final void onClick(final View view)
    {
        Objects.requireNonNull(this.owner);
        
        view.setSelected(true);
        
        // The tag must be an Integer; unboxing throws on null or any other type.
        final int theme = (int)view.getTag();
        if (theme != Casa.instance.domain.getTheme())
        {
            Casa.instance.domain.setTheme(theme);
            Casa.instance.recreate();
        }
    }
}
