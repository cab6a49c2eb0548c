/*
 * Builds the launcher's dynamic shortcuts, capped at four in all. It makes one shortcut for each
 * profile other than the current one, then fills the free slots with fixed action shortcuts.
 * createShortcuts gathers ShortcutInfo objects from createProfileShortcut and
 * createActionShortcut, which both finish in createShortcut. It then replaces every dynamic
 * shortcut the app had.
 */
package my.tenet;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArraySet;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.Set;

import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;

public class DesktopShortcuts {

    /**
     * The order here decides which actions fill the free slots first.
     */
    private static String[] ACTIONS = new String[] {
            "PAYMENT",
            "SUBSCRIBE",
            "PAYMENTS",
    };
 
    public static void createShortcuts() {
        // ShortcutManager and ShortcutInfo exist only from API 25, so older devices get no
        // shortcuts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;

        ProfilesList profiles = ProfilesList.get();

        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

        IProfile current = profiles.getCurrent();

        for (IProfile profileDrawerItem: profiles) {
            if (current == profileDrawerItem) continue;
            shortcuts.add(createProfileShortcut(profileDrawerItem));
        }

        while(shortcuts.size()>4) shortcuts.remove(shortcuts.get(shortcuts.size()-1));

        // Profile shortcuts beyond the first four were just dropped, so with six other profiles
        // the last two are lost. Free slots are then filled with actions in array order: one other
        // profile gets PAYMENT, SUBSCRIBE and PAYMENTS added to make four, and three other
        // profiles get only PAYMENT.
        int i=0;
        while (shortcuts.size()<4 && i<ACTIONS.length) {
            shortcuts.add(createActionShortcut(ACTIONS[i++]));
        }

        ShortcutManager shortcutManager = (ShortcutManager)App.get().getSystemService(Context.SHORTCUT_SERVICE);
        // Clearing first means shortcuts for profiles that were removed or became current do not
        // linger.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    private static  Intent setViewAction(Intent intent) {
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createActionShortcut(String action) {
        int iconRes, labelRes;

        // The action string doubles as the shortcut id. An unknown action falls back to the
        // balance icon and the ls label.
        if ("PAYMENT".equals(action)) {
            iconRes = R.mipmap.payment;
            labelRes = R.string.drawer_item_payment;
        } else if ("SUBSCRIBE".equals(action)) {
            iconRes = R.mipmap.service;
            labelRes = R.string.drawer_item_subscribe;
        } else if ("PAYMENTS".equals(action)) {
            iconRes = R.mipmap.payment_2;
            labelRes = R.string.drawer_item_pay;
        } else {
            iconRes = R.mipmap.balance;
            labelRes = R.string.ls;
        }

        return createShortcut(action, MainActivity.getIntentForAction(action), App.str(labelRes), iconRes);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createProfileShortcut(IProfile profile) {
        // The profile's email text serves as the ls value. The "p" prefix on the id below keeps
        // profile ids apart from action ids such as PAYMENT.
        String profileLS = profile.getEmail().toString();
        String shortLabel = App.str(R.string.ls) + " " + profileLS;
        Intent intent = MainActivity.getIntentForLS(profileLS);
        return createShortcut("p"+profileLS, intent, shortLabel, R.mipmap.mytenet);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createShortcut(String id, Intent intent, CharSequence shortLabel, int iconRes) {

        // A shortcut intent must carry an action, so ACTION_VIEW is set when the intent from
        // MainActivity has none.
        if (TextUtils.isEmpty(intent.getAction())) {
            intent.setAction(Intent.ACTION_VIEW);
        }

        Set<String> categories = new ArraySet<>();
        categories.add("profile");

        return new ShortcutInfo.Builder(App.get(), id)
                .setIcon(Icon.createWithResource(App.get(), iconRes))
                .setShortLabel(shortLabel)
                .setCategories(categories)
                .setLongLabel(shortLabel)
                .setIntent(intent)
                .build();
    }
}
