package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.service.Util;

import java.util.ArrayList;

/**
 * A package of handlers.
 */
public final class FndPackageMeta {
    /**
     * Handlers keep the order in which they were added, and getHandler indexes follow it.
     */
    private String name;
    private String component;
    private ArrayList<FndHandlerMeta> handlers;

    /**
     * Create a package with no handlers.
     */
    FndPackageMeta(String name, String component) {
        this.name = name;
        this.component = component;
        this.handlers = Util.newArrayList();
    }
    
    /*
     * Freeze the package and all handlers in it.
     */
    void freeze() throws IfsException {
        // Trims storage and then freezes each handler in order. An IfsException from one handler
        // stops the rest from being frozen.
        handlers.trimToSize();
        for (FndHandlerMeta handler : handlers) {
            handler.freeze();
        }
    }
    
    /**
     * Add a handler to the package.
     * 
     * @param handler the hander to add
     */
    void add(FndHandlerMeta handler) {
        handlers.add(handler);
    }
    
    /**
     * Get the component the package is in, e.g. FNDBAS.
     * 
     * @return the component of the package
     */
    public String getComponent() {
        return component;
    }
    
    /**
     * Get the name of the package.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the number of handlers in the package.
     * 
     * @return the number of handlers in the package
     */
    public int getHandlerCount() {
        return handlers.size();
    }
    
    /**
     * Get a handler in the package.
     * 
     * @param index the index of the handler
     * @return the handler
     */
    public FndHandlerMeta getHandler(int index) {
        return handlers.get(index);
    }

}
