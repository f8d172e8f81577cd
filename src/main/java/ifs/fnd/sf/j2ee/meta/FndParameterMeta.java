package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndRecordMeta;

/**
 * Meta description of a handler operation parameter. A parameter can be of
 * several types, e.g.{@link Type#TEXT},{@link Type#INTEGER} 
 * or {@link Type#VIEW}. A view is a structured record type and its 
 * meta description can be accessed via this class.
 *
 * 
 * @see FndOperationMeta
 * @see FndHandlerMeta
 */
public final class FndParameterMeta {
    /**
     * Name and direction are set only by the constructors that take an operation. They stay null
     * otherwise.
     */
    private String name;
    private Type type;
    private Direction direction;
    private FndRecordMeta internalView;
    private FndRecordMeta externalView;
    private boolean isArray;
    private boolean isQueryCondition;

    /**
     * Create a parameter meta.
     * 
     * @param type the type, one of TEXT, INTEGER and so on.
     * @param view the record meta it types is {@link Type#VIEW}, otherwise null 
     * @param isArray true if the parameter is an array
     */
    public FndParameterMeta(Type type, FndRecordMeta view, boolean isArray) {
        // Has no name or direction. FndOperationMeta.freeze treats a null direction as both
        // request and response.
        this(type, view, isArray, false);
    }
    
    /**
     * Create a parameter meta.
     * 
     * @param type the type, one of TEXT, INTEGER and so on.
     * @param view the record meta it types is {@link Type#VIEW}, otherwise null 
     * @param isArray true if the parameter is an array
     * @param isQueryCondition true if 'query condition' parameter
     */
    public FndParameterMeta(Type type, FndRecordMeta view, boolean isArray, 
            boolean isQueryCondition) {
        // Internal and external view start as the same record meta. The operation-level
        // constructor may replace the external one afterwards.
        this.type = type;
        this.internalView = view;
        this.externalView = view;
        this.isArray = isArray;
        this.isQueryCondition = isQueryCondition;
    }
    
    /**
     * Create a parameter meta and add it to the given operation meta.
     * 
     * @param operation the operation
     * @param name the name of the parameter
     * @param type the type, one of TEXT, INTEGER and so on.
     * @param direction the direction of the parameter, one of IN, OUT and IN_OUT.
     * @param view the record meta it types is {@link Type#VIEW}, otherwise null 
     * @param isArray true if the parameter is an array
     */
    public FndParameterMeta(FndOperationMeta operation, String name, 
            Type type, Direction direction, FndRecordMeta view, boolean isArray) {
        this(operation, name, type, direction, view, isArray, false);
    }
    
    /**
     * Create a parameter meta and add it to the given operation meta.
     * 
     * @param operation the operation
     * @param name the name of the parameter
     * @param type the type, one of TEXT, INTEGER and so on.
     * @param direction the direction of the parameter, one of IN, OUT and IN_OUT.
     * @param view the record meta it types is {@link Type#VIEW}, otherwise null 
     * @param isArray true if the parameter is an array
     * @param isQueryCondition true if 'query condition' parameter
     */
    public FndParameterMeta(FndOperationMeta operation, String name, 
            Type type, Direction direction, FndRecordMeta view, boolean isArray, 
            boolean isQueryCondition) {
        this(type, view, isArray, isQueryCondition);
        this.name = name;
        this.direction = direction;
        // Registration order is parameter order, and FndOperationMeta.freeze gives positions 0 and
        // 1 their meaning.
        operation.add(this);
    }
    
    /**
     * Create a view parameter meta and add it to the given operation meta.
     * 
     * @param operation the operation
     * @param name the name of the parameter
     * @param direction the direction of the parameter, one of IN, OUT and IN_OUT.
     * @param internalView the internal record meta
     * @param externalView the external record meta
     */
    FndParameterMeta(FndOperationMeta operation, String name, Direction direction,
            FndRecordMeta internalView, FndRecordMeta externalView) {
        // The internal view stays the parameter list view, while the external view becomes the
        // chosen one.
        this(operation, name, Type.VIEW, direction, internalView, false, false);
        // May be null when no attribute of the list view has this direction. WSDL generation then
        // skips this side.
        this.externalView = externalView;
    }
    
    /**
     * Freeze the paramater meta. In practice the meta is frozen by its
     * operation meta.
     */
    void freeze() {
    }
    
    /**
     * Add the views of this parameter to the entity builder.
     * 
     * @param entityBuilder the entity builder
     * @throws IfsException if an error occurs
     */
    void addEntities(FndEntityMeta.Builder entityBuilder) throws IfsException {
        if (internalView != null) {
            entityBuilder.addEntities(internalView);
        }
        // Compared by identity, so a view that is both internal and external is added only once.
        if (externalView != null && externalView != internalView) {
            entityBuilder.addEntities(externalView);
        }
    }
    
    /**
     * Get the name of this parameter.
     * 
     * @return the parameter name
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Get the type of this parameter, one of TEXT, INTEGER and so on.
     * 
     * @return the type as ont of {@link Type}
     */
    public Type getType() {
        return this.type;
    }
    
    /**
     * Get the direction, one of IN, IN_OUT and OUT.
     * 
     * @return the direction as one of{@link Direction}
     */
    public Direction getDirection() {
        return this.direction;
    }
        
    /**
     * Internal usage only.
     */
    void setInternalAndExternalView(FndRecordMeta view) {
        // Keeps both views equal. This is used when a query condition takes the internal view of
        // the return parameter.
        this.internalView = view;
        this.externalView = view;
    }
        
    /**
     * Get the internal view of the parameter. This is the view with
     * the actual parameter values that the service call is invoked with.
     * 
     * @return the internal view
     */
    public FndRecordMeta getInternalView() {
        return this.internalView;
    }
    
    /**
     * Get the external view of the parameter. This is the view that is used to
     * describe the values externally, for instance via a web-service. For instance,
     * even if there may be two or three IN parameters in the service call, this view
     * will only contain the parameter to use as IN when calling the web-service.  
     * 
     * @return the external view
     */
    public FndRecordMeta getExternalView() {
        return this.externalView;
    }
    
    /**
     * True if the parameters should be interpreted as an array.
     * 
     * @return true if the parameter is an array
     */
    public boolean isArray() {
        return this.isArray;
    }
    
    /**
     * True if the parameters only should be interpreted as 'query search' conditions.
     * Note that this is not real parameters.
     * 
     * @return true if the parameters is 'query conditions'
     */
    public boolean isQueryCondition() {
        return this.isQueryCondition;
    }
    
    
    // *****************************************************
    // Support enumeration types
    // *****************************************************
    
    
    /**
     * Parameter direction, one of IN, OUT and IN_OUT.
     */
    public enum Direction {
        /** 
         * The parameter is used as "input" to the service.
         */ 
        IN,
        /**
         * The parameter is used as "in and out" to the service.
         */
        IN_OUT,
        /**
         * The parameter is used as "output" of the service.
         */
        OUT;
        
        /**
         * Get the name of the constant.
         * @return the name
         */
        public String getName() {
            return name(); 
        }
    }

    /** 
     * Parameter type.
     */
    public enum Type {
        /**
         * An alpha field.
         */
        ALPHA,
        /**
         * A text field.
         */
        TEXT,
        /**
         * A long text field.
         */
        LONG_TEXT,
        /**
         * A text enumeration field.
         */
        ENUMERATION,
        /**
         * A byte array.
         */
        BINARY,
        /**
         * A boolean.
         */
        BOOLEAN,
        /**
         * An integer field.
         */
        INTEGER,
        /**
         * A numeric field.
         */
        NUMBER,
        /**
         * A date.
         */
        DATE,
        /**
         * A time.
         */
        TIME,
        /**
         * A timestamp.
         */
        TIMESTAMP,
        /**
         * A view parameter. 
         */
        VIEW,
        /**
         * An abstract view parameter.
         */
        ABSTRACT_VIEW,
        /**
         * A query condition.
         */
        QUERY_VIEW;
        
        /**
         * Get the name of the constant.
         * 
         * @return the name
         */
        public String getName() {
            return name(); 
        }
    }
}
