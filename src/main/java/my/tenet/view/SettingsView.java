/*
 * Settings screen with a language spinner and a notifications entry. Picking a language switches
 * the app locale. Tapping outside the settings container goes back through MainActivity, and the
 * notifications entry goes back and then opens another page.
 */
package my.tenet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import my.tenet.App;
import my.tenet.R;
import my.tenet.activity.MainActivity;

public class SettingsView extends FrameLayout {
    private final AppCompatSpinner mLangSpinner;
    private final View mSetNotifs;

    public SettingsView(Context context) {
        this(context, null);
    }

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.settings_view, this, true);
        mLangSpinner = findViewById(R.id.mLangSpinner);
        mSetNotifs = findViewById(R.id.mSetNotifs);
        View container = findViewById(R.id.mSettingsContainer);
        // Position 0 stands for "ru" and any other position for "ua", matching onLangItemSelected.
        mLangSpinner.setSelection(App.isRussianLocale() ? 0 : 1);
        // The listener is attached only after 700 ms, so the selection made just above is not
        // handled as a user choice.
        postDelayed(() -> {
            mLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SettingsView.this.onLangItemSelected(view, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }, 700);
        // The container swallows taps, so only taps on the surrounding area trigger back.
        container.setOnClickListener(view -> {

        });
        if (context instanceof MainActivity) {
            setOnClickListener(view -> ((MainActivity) context).onBackPressed());
        }
        mSetNotifs.setOnClickListener(this::onClickSetNotifs);
    }

    private void onClickSetNotifs(View view) {
        // The context must be MainActivity. Settings are closed first, then page "6" is opened.
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.onBackPressed();
        mainActivity.gotoPage("6");
    }

    private void onLangItemSelected(View view, int position) {
        String locale = position != 0 ? "ua" : "ru";
        // Only a different locale is applied, so picking the current language again does nothing.
        if (!locale.equals(App.get().getCurLocale())) {
            App.get().setLocale(locale, true);
        }
    }
}
