/*
 * Declares callbacks, one per challenge type, that receive the domain, token and expected response
 * and return a LetsEncryptRequestor.ChallengeRequest, plus two that report a failed type and
 * domain or a completed type.
 */
package utils.ssl.letsencrypt;

import javax.net.ssl.SSLContext;

/** Allow implementations to handle the steps in making a LetsEncrypt Challenge request. */
public interface ChallengeListener
{
	public LetsEncryptRequestor.ChallengeRequest challengeSimpleHTTP(
		String type, String domain, String token, String expectedResponse, boolean createAUX, SSLContext sc
	) throws Exception;

	public LetsEncryptRequestor.ChallengeRequest challengeDVSNI(String type, String domain, String token, String expectedResponse);
	
	public LetsEncryptRequestor.ChallengeRequest challengeHTTP01(String type, String domain, String token, String msg_response);
	
	public LetsEncryptRequestor.ChallengeRequest challengeTlsSni01(String type, String domain, String token, String msg_response);
	
	public void challengeFailed(String type, String domain);

	public void challengeCompleted(String type);
}
