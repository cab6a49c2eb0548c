/*
 * Holds the single ordered list of signed-in drawer profiles and persists it in SharedPreferences
 * as one "name:email:hash:tempName" string per slot key "profile0", "profile1" and so on, plus the
 * current profile's position. init() creates the instance and loads it, and get() returns null
 * before that. addProfile, setCurrent, setHash, removeProfileByHash and the temp-name dialog each
 * save the list. Adds and removes fire listenersAdd and listenersRemove, which AppProfilesCallback
 * subscribes to. A logout click fires listenersLogout with the profile's hash.
 */
package my.tenet.profiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;

import my.tenet.App;
import my.tenet.ProfileDrawerItemHash;
import my.tenet.R;
import my.tenet.fragment.FragmentView;

import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;

public class ProfilesList extends ArrayList<IProfile>
{
	private static ProfilesList INST;
	private IProfile mCurProfile;
	private final static String CURPROFILE = "curprofile";
	private final static String PROFILE_N = "profile";

	/**
	 * Joins the emails in list order. For example, two profiles with separator ", " give "a, b",
	 * and an empty list gives "".
	 */
	public String getAllEmails(String separator)
	{
		StringBuilder s = new StringBuilder();
		for (IProfile profile : this)
		{
			if (s.length() > 0)
			{
				s.append(separator);
			}
			s.append(profile.getEmail().getText());
		}
		return s.toString();
	}

	/**
	 * Slot i always holds item i, so after a removal the later items shift down one slot and the
	 * emptied tail slots are deleted. Only the first MAXPROFILES items are written, and every item
	 * must be a ProfileDrawerItemHash or the cast throws.
	 */
	void savePreferences()
	{
		SharedPreferences.Editor editor = App.prefs().edit();

		for (int i = 0; i < MAXPROFILES; i++)
		{
			String key = PROFILE_N + i;
			if (i < size())
			{
				ProfileDrawerItemHash profile = (ProfileDrawerItemHash) get(i);
				if (profile != null)
				{
					// Record layout is "name:email:hash:tempName". load() splits on the first three ':',
					// so only the temp name may contain a colon. A missing temp name is written as empty.
					String data = profile.name + ":" + profile.getEmail() + ":" + profile.getHash() + ":" + (profile.tempName == null ? "" : profile.tempName);
					editor.putString(PROFILE_N + i, data);
				}
			} else
			{
				if (App.prefs().contains(key))
					editor.remove(key);
			}
		}
		// If the current profile is no longer in the list, indexOf returns -1, which is clamped to
		// 0 so the first profile becomes current on the next load.
		if (mCurProfile != null)
			// its position, which load() reads back (identifiers stop matching positions after a removal)
			editor.putInt(CURPROFILE, Math.max(indexOf(mCurProfile), 0));
		else
			editor.remove(CURPROFILE);

		// apply() commits the edits to memory at once and writes them to disk in the background.
		editor.apply();
	}

	/**
	 * Slot i gets the identifier FIRST_PROFILE + i on load, so slot 0 becomes 10000.
	 */
	private final static int FIRST_PROFILE = 10000;
	private final static int MAXPROFILES = 40;

	/**
	 * Reads slots 0 through MAXPROFILES and skips empty ones, so gaps in the slots produce no
	 * holes in the list. Each item's identifier comes from its slot number, not its list position.
	 */
	private void load()
	{
		int curPos = App.prefs().getInt(CURPROFILE, 0);

		for (int i = 0; i <= MAXPROFILES; i++)
		{

			String data = App.prefs().getString(PROFILE_N + i, "");
			if (TextUtils.isEmpty(data)) continue;
			// The temp name is last and keeps any colon typed into it.
			String parts[] = data.split(":", 4);
			// Each record must contain at least two colons, or indexing parts[2] throws.
			String name = parts[0];
			String email = parts[1];
			String hash = parts[2];
			String tempName = parts.length > 3 ? parts[3] : "";
			if (tempName.equals("null")) tempName = "";
			// Strips any repeated "tempName - " prefix from the stored name. For example, with
			// temp name "Home", the name "Home - Home - main" becomes "main".
			if (!TextUtils.isEmpty(tempName))
			{
				String prefix = tempName + " - ";
				while (name.startsWith(prefix))
					name = name.substring(prefix.length());
			}

			final ProfileDrawerItemHash curProfile = new ProfileDrawerItemHash()
					.withName(name)
					.withEmail(email)
					.withHash(hash)
					.withTempName(tempName)
					.withIcon(ResourcesCompat.getDrawable(App.res(), R.drawable.user_login, null))
					.withIdentifier(i + FIRST_PROFILE)
					.withLogoutIcon(FontAwesome.Icon.faw_sign_out_alt);
			// the hash read on the click: a new sign-in (setHash) replaces it
			curProfile.withOnTempNameClickListener(v -> onTempNameClick(curProfile))
					.withOnLogoutClickListener(v -> listenersLogout.notifyChange(curProfile.getHash().toString()));
			add(curProfile);
		}
		// A stored position past the end of the loaded list falls back to the first profile. With
		// an empty list, no profile is made current.
		if (curPos >= size()) curPos = 0;
		if (size() > 0)
		{
			mCurProfile = get(curPos);
			System.out.println("curProfile: " + curPos);
		}
	}

	private ProfilesList()
	{ }

	public final IProfile getCurrent()
	{
		return mCurProfile;
	}

	/**
	 * Saves even when the profile is unchanged, so calling this also rewrites all slots.
	 */
	public void setCurrent(IProfile curProfile)
	{
		if (curProfile != mCurProfile)
		{
			mCurProfile = curProfile;
		}
		savePreferences();
	}

	public void setHash(IProfile curProfile, String hash)
	{
		((ProfileDrawerItemHash) curProfile).setHash(hash);
		savePreferences();
	}

	/**
	 * Walks backwards so that removing index i does not shift the items still to be checked. Every
	 * match is removed, but only the last one removed (the lowest index) is passed to the
	 * listeners. If nothing matches, nothing is saved or notified.
	 */
	public void removeProfileByHash(String hash)
	{
		IProfile profile = null;
		for (int i = size() - 1; i >= 0; i--)
		{
			ProfileDrawerItemHash item = (ProfileDrawerItemHash) get(i);
			if (hash.equals(item.getHash().getText().toString()))
			{
				profile = remove(i);
			}
		}
		if (profile == null) return;
		savePreferences();
		listenersRemove.notifyChange(profile);
	}

	/**
	 * Does nothing without an activity. On OK, the typed text becomes the temp name, is saved, and
	 * the drawer header redraws the item. Cancel changes nothing.
	 */
	public void onTempNameClick(final ProfileDrawerItemHash item)
	{
		if (FragmentView.activity == null) return;
		final EditText et = new EditText(FragmentView.activity);
		et.setText(item.tempName);
		final AlertDialog dlg = new AlertDialog.Builder(FragmentView.activity)
				.setTitle(R.string.set_acc_name)
				.setView(et)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String tempName = et.getText().toString();
						item.withTempName(tempName);
						savePreferences();
						FragmentView.activity.getAccountHeader().updateProfile(item);
					}
				})
				.setNegativeButton(R.string.cancel, null).create();
		//noinspection ConstantConditions
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.show();

		// Set after show(), because the EditText only has layout params once the dialog has placed
		// it in its layout.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) et.getLayoutParams();
		params.leftMargin = params.rightMargin = Utils.dpToPx(20);
		et.setLayoutParams(params);
		et.requestFocus();
	}

	/**
	 * A hash already in the list returns that profile unchanged, with no save or notification.
	 * Otherwise the new item is appended and made current (which saves), saved again, and only
	 * then announced to listenersAdd, so listeners see it already stored.
	 */
	public IProfile addProfile(String name, String email, final String hash)
	{
		IProfile profile = getProfileByHash(hash);
		if (profile != null)
			return profile;
		final ProfileDrawerItemHash item = new ProfileDrawerItemHash()
				.withName(name)
				.withEmail(email)
				.withHash(hash)
				.withIcon(App.get().getResources().getDrawable(R.drawable.user_login))
				// one past the last identifier, as FIRST_PROFILE + size() repeats one after a removal
				.withIdentifier(isEmpty() ? FIRST_PROFILE : get(size() - 1).getIdentifier() + 1)
				.withLogoutIcon(FontAwesome.Icon.faw_sign_out_alt);
		// the item's hash read on the click: a new sign-in (setHash) replaces it
		profile = item.withOnTempNameClickListener(v -> onTempNameClick(item))
				.withOnLogoutClickListener(v -> {
					System.out.println("Click: " + v.toString());
					listenersLogout.notifyChange(item.getHash().toString());
				});
		add(profile);
		setCurrent(profile);
		savePreferences();
		listenersAdd.notifyChange(profile);
		return profile;
	}

	/**
	 * Returns the first profile whose email text equals the argument, or null.
	 */
	public IProfile getProfileByEmail(String email)
	{
		for (int i = 0; i < size(); i++)
		{
			IProfile profile = get(i);
			if (profile != null && profile.getEmail().getText().equals(email))
			{
				return profile;
			}
		}
		return null;
	}

	/**
	 * Same search as getProfileByEmail, but on the hash text. It assumes every item is a
	 * ProfileDrawerItemHash.
	 */
	public IProfile getProfileByHash(String hash)
	{
		for (int i = 0; i < size(); i++)
		{
			IProfile profile = get(i);
			if (profile != null && ((ProfileDrawerItemHash) profile).getHash().getText().equals(hash))
			{
				return profile;
			}
		}
		return null;
	}

	public static ProfilesList get()
	{
		return INST;
	}

	public static void init()
	{
		INST = new ProfilesList();
		ProfilesList.get().load();
	}

	/**
	 * Carries the logged-out profile's hash as a string, not the profile itself.
	 */
	public  Listeners.ValueListeners<String> listenersLogout  = new Listeners.ValueListeners<>();
	public Listeners.ValueListeners<IProfile> listenersRemove  = new Listeners.ValueListeners<>();
	public Listeners.ValueListeners<IProfile> listenersAdd  = new Listeners.ValueListeners<>();

}
