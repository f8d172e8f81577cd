/*
 * Marks StandardEntityHandler as a local EJB business interface and adds no methods.
 */
package ifs.fnd.sf.j2ee;

import javax.ejb.Local;

@Local
public interface StandardEntityHandlerLocal extends StandardEntityHandler
{
}
