/*
 * Holds an ordered list of listeners of a generic type and declares three callback interfaces for
 * profile added, profile removed and logout events.
 */
package my.tenet.profiles;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;

public class Listeners<LISTENER> {

    protected List<LISTENER> mList = new ArrayList<>();

    /**
     * Returns the backing list itself, not a copy.
     */
    public final List<LISTENER> list() {
        return mList;
    }

    public void registerListener(LISTENER l) {
        mList.add(l);
    }

    public void unregisterListener(LISTENER l) {
        // Removes only the first equal entry, so a listener registered twice stays registered
        // once.
        mList.remove(l);
    }

    public interface OnProfileAdded {
        public void onProfileAdded(IProfile profile);
    }

    public interface OnLogoutListener {
        public void onLogout(String email);
    }

    public interface OnProfileRemoveListener {
        public void onProfileRemoved(IProfile profile);
    }
}
