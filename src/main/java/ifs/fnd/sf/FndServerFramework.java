/*
 * Server-side framework base: getServerFramework casts the framework from getFramework to this
 * type, and subclasses supply factories for contexts, connection managers and statements tied to a
 * connection.
 */
package ifs.fnd.sf;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndConnectionManager;
import ifs.fnd.sf.storage.FndStatement;

/**
 *       FndServerFramework
 *
 * @see FndFramework
 */
public abstract class FndServerFramework extends FndFramework
{
    public static FndServerFramework getServerFramework()
    {
        // Throws ClassCastException if the active framework is not a server framework.
        return (FndServerFramework)getFramework();
    }

    public abstract FndContext newContext();
    /**
     * FndServerContext.getConnectionManager calls this lazily when no manager was set.
     */
    public abstract FndConnectionManager newConnectionManager();
    public abstract FndStatement newStatement(FndConnection fndConnection);
}
