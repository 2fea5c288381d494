/*
 * Thrown when a create request finds that the client's trial server already exists.
 */
package utils.site.transact;

import java.io.IOException;

public class TrialExistsException extends IOException
	{

	}
