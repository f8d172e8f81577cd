package ifs.fnd.record;

import java.io.OutputStream;

/**
 * The FndOutputStreamManager interface defines a method to get an
 * OutputStream.
 */
public interface FndOutputStreamManager extends FndStreamManager
{
    /**
     * Returns the corresponding OutputStream.
     * @return the OutputStream
     */
    OutputStream getOutputStream();
}
