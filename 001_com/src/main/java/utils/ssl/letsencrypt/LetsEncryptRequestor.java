package utils.ssl.letsencrypt;

/**
 * Requests certificates by ACME challenges. Only the challenge request type is used here: a
 * ChallengeListener returns one for each challenge it takes on.
 */
public class LetsEncryptRequestor
{
	/** A challenge the listener has set up and that the requestor may now ask the authority to check. */
	public static class ChallengeRequest
	{
	}
}
