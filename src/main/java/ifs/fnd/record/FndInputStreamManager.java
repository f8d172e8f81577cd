/*
 * Stream manager that also provides an input stream for reading data.
 */
package ifs.fnd.record;

import java.io.InputStream;

public interface FndInputStreamManager extends FndStreamManager
{
	InputStream getInputStream();
}
