package my.tenet.tasks;

import my.tenet.R;

/**
 * Tells the backend that this push token no longer serves the account (LS).
 */
public class UnregisterTokenTask extends RegisterTokenTask
{
	public UnregisterTokenTask(String ls, String token)
	{
		super(R.string.url_unregister_token, ls, token);
	}
}
