/*
 * Click handler that applies a language choice in LanguageActivity: option 0 selects "auto",
 * option 1 selects "es", and any other value selects "en".
 */
package app.remote;

import android.view.View;

import com.brivaza.app.LanguageActivity;

public final class LanguageClickListener implements View.OnClickListener {
    public final LanguageActivity activity;
    public final int option;

    public LanguageClickListener(LanguageActivity languageActivity, int i) {
        this.option = i;
        this.activity = languageActivity;
    }

    @Override
    public final void onClick(View view) {
        LanguageActivity languageActivity = this.activity;
        // Every option other than 0 and 1 falls through to "en", so an unexpected index still
        // selects a language.
        switch (this.option) {
            case 0:
                languageActivity.selectLanguage("auto");
                return;
            case 1:
                languageActivity.selectLanguage("es");
                return;
            default:
                languageActivity.selectLanguage("en");
                return;
        }
    }
}
