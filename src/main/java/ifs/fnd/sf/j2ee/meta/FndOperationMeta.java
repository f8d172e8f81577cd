package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;
import ifs.fnd.service.Util;

import java.util.ArrayList;

/**
 * A handler operation. Each operation has a name, parameters and an optional
 * return parameter.
 * 
 * 
 * @see FndRecordMeta
 */
public final class FndOperationMeta {
    /**
     * An operation adds itself to its handler on construction and adds its parameters in
     * construction order. Request and response are only set by freeze.
     */
    private FndHandlerMeta handler;
    private String name;
    private FndParameterMeta returnParameter;
    private boolean returnsArray;
    private FndParameterMeta requestParameter;
    private FndParameterMeta responseParameter;
    private ArrayList<FndParameterMeta> parameters;

    /**
     * Creates an operation and add it to the given handler meta. The parameters can be
     * added later with the {@link #add(FndParameterMeta)} method.
     * 
     * @param handler the handler
     * @param name the operation
     * @param returnParameter the return parameter
     * @param dummy1 unused
     * @param dummy2 unused
     */
    public FndOperationMeta(FndHandlerMeta handler, String name,
            FndParameterMeta returnParameter, String dummy1, Object dummy2) {
        this.handler = handler;
        this.name = name;
        this.returnParameter = returnParameter;
        this.parameters = Util.newArrayList();
        // Registers the operation with the handler before any of its parameters exist.
        handler.add(this);
    }
    
    /**
     * Create an operation from the given parameter list view, creating a
     * request and a response parameter whose external views are extracted
     * from the view.
     * 
     * @param parameterListView the parameter list view
     */
    public FndOperationMeta(FndHandlerMeta handler, String name,
            FndParameterMeta returnParameter, String dummy1, Object dummy2,
            FndRecordMeta parameterListView) {
        this(handler, name, returnParameter, null, null);
        FndView view = null;
        try {
            // The view class is created by reflection from its name, so it needs a public
            // no-argument constructor. Any failure becomes an IfsRuntimeException.
            view = (FndView) Class.forName(parameterListView.getViewClassName())
                    .newInstance();
        } catch (ClassNotFoundException e) {
            throw initError(e);
        } catch (InstantiationException e) {
            throw initError(e);
        } catch (IllegalAccessException e) {
            throw initError(e);
        }
        int inCount = 0;
        int outCount = 0;
        FndRecordMeta externalRequestView = null;
        FndRecordMeta externalResponseView = null;
        
        // Note: we ignore the return parameter. We treat it as a normal parameter.
        //
        int attrCount = view.getAttributeCount();
        // IN and IN_OUT attributes count toward the request, and OUT, IN_OUT and RETURN_VALUE
        // attributes toward the response. An IN_OUT attribute counts for both.
        for (int i = 0; i < attrCount; i++) {
            FndAttribute attr = view.getAttribute(i);
            FndAttributeMeta.Direction dir = attr.getMeta().getDirection();
            // An aggregate attribute contributes its own record meta, and any other attribute
            // contributes the whole parameter list view.
            FndRecordMeta recMeta = attr instanceof FndAbstractAggregate ?
                    FndAttributeInternals.internalGetRecord((FndAbstractAggregate) attr).getMeta() 
                    : parameterListView;
            // A returned array contributes the meta of its element record, not the list view.
            if (attr instanceof FndAbstractArray && dir == FndAttributeMeta.RETURN_VALUE) {
                recMeta = ((FndAbstractArray) attr).newRecord().getMeta();
            }
            if (dir == FndAttributeMeta.IN || dir == FndAttributeMeta.IN_OUT) {
                inCount++;
                externalRequestView = recMeta;
            }
            if (dir == FndAttributeMeta.OUT || dir == FndAttributeMeta.IN_OUT || dir == FndAttributeMeta.RETURN_VALUE) {
                outCount++;
                externalResponseView = recMeta;
            }
        }
        // With two or more attributes on a side, the whole list view describes it. With exactly
        // one, that attribute's view is used. With none, the external view stays null.
        if (inCount > 1) {
            externalRequestView = parameterListView;
        }
        if (outCount > 1) {
            externalResponseView = parameterListView;
        }
        // Request is added first and response second. freeze relies on a parameter list view at
        // positions 0 and 1.
        new FndParameterMeta(this, "request", 
                FndParameterMeta.Direction.IN, parameterListView, externalRequestView);
        new FndParameterMeta(this, "response", 
                FndParameterMeta.Direction.OUT, parameterListView, externalResponseView);
    }
    
    /**
     * Set the meta to return result sets.
     * 
     * @param flag true if return value should be treated as a result set.
     * @return the operation meta (for chaining)
     */
    public FndOperationMeta setReturnsArray(boolean flag) {
        this.returnsArray = flag;
        return this;
    }
    
    /**
     * Get true if the meta should return result sets.
     * See {@link #setReturnsArray(boolean)}.
     * 
     * @return true if return value should be treated as a result set.
     */
    public boolean returnsArray() {
        return this.returnsArray;
    }

    private static IfsRuntimeException initError(Exception cause) {
        return new IfsRuntimeException(cause, "FNDOPERINIT: Failed to create an FndOperationMeta: &1", 
                cause.getMessage());
    }
    
    /**
     * Adds a parameter
     * 
     * @param parameter the parameter
     */
    void add(FndParameterMeta parameter) {
        this.parameters.add(parameter);
    }
    
    /**
     * Freeze the operation and its parameters and determine the request
     * and response parameters.
     */
    void freeze() {
        // Chooses the request and response parameters from the parameters added so far, so it must
        // run after the last add.
        Logger log = LogMgr.getFrameworkLogger();
        parameters.trimToSize();
        for (int i = 0; i < parameters.size(); i++) {
            FndParameterMeta param = getParameter(i);
            param.freeze();
            if (i == 0) {
                // A query condition in first place requires a return parameter, whose internal
                // view it then takes.
                if (param.isQueryCondition()) {
                    // A query condition takes the internal view of the return parameter
                    //
                    param.setInternalAndExternalView(returnParameter.getInternalView());
                }
                // A first parameter with a parameter list view is only the request. Otherwise its
                // direction decides, and a null direction makes it both request and response.
                if (param.getInternalView() != null && param.getInternalView().isParameterListView()) {
                    requestParameter = param;
                } else {
                    if (param.getDirection() == null
                            || param.getDirection() == FndParameterMeta.Direction.IN
                            || param.getDirection() == FndParameterMeta.Direction.IN_OUT) {
                        requestParameter = param;
                    }
                    if (param.getDirection() == null
                            || param.getDirection() == FndParameterMeta.Direction.OUT
                            || param.getDirection() == FndParameterMeta.Direction.IN_OUT) {
                        responseParameter = param;
                    }
                }
            }
            // A parameter list view in second place is the response.
            if (i == 1 && param.getInternalView() != null && param.getInternalView().isParameterListView()) {
                responseParameter = param;
            }
        }
        // A return parameter always replaces any response chosen above.
        if (returnParameter != null) {
            responseParameter = returnParameter;
        }
        // A missing request or response is only logged, and the getters then return null.
        if (requestParameter == null && log.info) {
            log.info("Meta request parameter missing for operation " + 
                    getHandler().getName() + "." + getName(), new Object[0]);
        }
        if (responseParameter == null && log.info) {
            log.info("Meta response parameter missing for operation " + 
                    getHandler().getName() + "." + getName(), new Object[0]);
        }
    }
    
    /**
     * Add the entities of the parameters of this operation to the entity builder.
     * 
     * @param entityBuilder the entity builder
     * @throws IfsException if an error occurs
     */
    void addEntities(FndEntityMeta.Builder entityBuilder) throws IfsException {
        // Each parameter adds its own views, in parameter order.
        for (int i = 0; i < parameters.size(); i++) {
            FndParameterMeta param = getParameter(i);
            param.addEntities(entityBuilder);
        }
    }
    
    /**
     * Get the request parameter, null if none.
     * 
     * @return the request parameter, null if none.
     */
    public FndParameterMeta getRequestParameter() {
        return requestParameter;
    }

    /**
     * Get the response parameter, null if none.
     * 
     * @return the response parameter, null if none.
     */
    public FndParameterMeta getResponseParameter() {
        return responseParameter;
    }
    
    /**
     * Get the handler this operation is in.
     * @return the handler
     */
    public FndHandlerMeta getHandler() {
        return handler;
    }
    
    /**
     * Get the name of this operation.
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the return parameter. Null indicates that this operation has no return
     * parameter.
     * 
     * @return the return parameter, null if none.
     */
    public FndParameterMeta getReturnParameter() {
        return returnParameter;
    }
    
    /**
     * Get the number of parameters.
     * 
     * @return the number of parameters
     */
    public int getParameterCount() {
        return parameters.size();
    }
    
    /**
     * Get a parameter meta.
     * 
     * @param index the index
     * @return the parameter meta
     */
    public FndParameterMeta getParameter(int index) {
        return parameters.get(index);
    }
    
    
}
