/*
 * Wraps a view record into a query request holding paging values (skip and max rows), ORDER BY and
 * GROUP BY text, a condition aggregate that holds the view as its query template, and a result
 * array whose template is the same view. Constructors either derive a "_QUERY" record meta from
 * the view or take one given, and then register the six attributes. Parsing and Java
 * externalization rebuild the same shape. Condition access, order-by formatting and
 * externalization all go through the view held by the condition, so they need a constructor that
 * set one.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndQueryRecordSerialization;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.List;

public class FndQueryRecord extends FndRecord implements FndQueryRecordSerialization, Serializable {

   private static final FndAttributeMeta skipRowsMeta = new FndAttributeMeta("SKIP_ROWS");
   private static final FndAttributeMeta maxRowsMeta  = new FndAttributeMeta("MAX_ROWS");
   private static final FndAttributeMeta orderByMeta  = new FndAttributeMeta("ORDER_BY");
   private static final FndAttributeMeta groupByMeta  = new FndAttributeMeta("GROUP_BY");
   private static final FndAttributeMeta resultMeta = new FndAttributeMeta("RESULT");
   private static final FndAttributeMeta conditionMeta = new FndAttributeMeta("CONDITION");

   public final FndInteger    skipRows  = new FndInteger(skipRowsMeta);
   public final FndInteger    maxRows   = new FndInteger(maxRowsMeta);
   public final FndText       orderBy   = new FndText(orderByMeta);
   public final FndText       groupBy   = new FndText(groupByMeta);
   private final FndArray     result = new FndArray(resultMeta);
   public final FndAggregate  condition = new FndAggregate(conditionMeta);

   /**
    * Registers the attributes, marks the view as a query template and binds it to both the
    * condition and the result template; a null view is accepted and leaves both unbound.
    */
   private void initMeta(FndAbstractRecord view)
   {
      addAttributes();
      if (view != null)
        view.setQuery(true);
      condition.setRecord(view);
	  result.setTemplateRecord(view);
   }

   public FndQueryRecord(FndAbstractRecord view) 
   {
      // Module, meta package and entity come from the view, and "_QUERY" is appended to its type,
      // so a view of type ITEM gives a query record of type ITEM_QUERY.
      meta = new FndRecordMeta(view.getModule(), view.getMetaPackage(), view.getType() + "_QUERY", null, view.getEntity()); 
      initMeta(view);
   }

   public FndQueryRecord(FndRecordMeta meta)
   {
      super(meta);
      initMeta(null);
   }
   
   public FndQueryRecord(FndAbstractRecord view, FndRecordMeta meta)
   {
      super(meta);
      initMeta(view);
   }
   

   public FndQueryRecord(String type) 
   {   
      super(type);
	  // A dotted type is split at the first dot: "PKG.ITEM" yields meta package "PKG" and type
	  // "ITEM_QUERY". This branch registers the attributes but binds no view.
	  int pos = type.indexOf('.');
	  if (pos == -1)
		initMeta(null);
	  else  {
		meta = new FndRecordMeta("", type.substring(0, pos++), type.substring(pos) + "_QUERY", null, null);
		addAttributes();
	  }
   }
   
   public FndQueryRecord(FndAbstractRecord view, String type) 
   {   
      super(type);
      initMeta(view);
   }

   public FndQueryRecord(FndTokenReader stream) throws ParseException
   {
		// Attributes are registered before parsing so the parsed values land in these fields.
		addAttributes();
		parse(stream);
   }
   
   public FndQueryRecord(FndRecordMeta meta, FndTokenReader stream) throws ParseException
   {
		super(meta);
		addAttributes();
		parse(stream);
   }

   public FndQueryRecord() 
   {
      super();
      addAttributes();
   }

	public void writeExternal(ObjectOutput out) throws java.io.IOException 
	{
		// The view's class is written first so readExternal can rebuild the view before reading
		// the rest, which means the condition must hold a view here.
		out.writeObject(condition.getRecord().getClass());
		super.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException 
	{
		Class cls = (Class)in.readObject();
		FndAbstractRecord view;
		try {
			// The view class needs an accessible no-argument constructor; failures surface as
			// IOException.
			view = (FndAbstractRecord)cls.newInstance();
		}
		catch(IllegalAccessException | InstantiationException e) {
			throw new IOException("Failed de-serializing query condition record: " + e.getMessage(), e);
		}
		view.setQuery(true);
		condition.setRecord(view);
  	 	result.setTemplateRecord(view);
		meta = new FndRecordMeta(view.getModule(), view.getMetaPackage(), view.getType() + "_QUERY", null, view.getEntity()); 
		super.readExternal(in);
	}
	
   public FndAbstractRecord newInstance()
   {
   	  if(condition.getRecord() != null)
   	  {
   	  	// Builds the copy around a new instance of the bound view and falls back to the record
   	  	// meta when there is none.
   	  	return new FndQueryRecord(condition.getRecord().newInstance());
	  }
	  else
	  {
	  	return new FndQueryRecord(meta);
	  }
   }

   private void addAttributes()
   {
        // The order of these calls fixes the attribute positions inside the record.
        add(skipRows);
        add(maxRows);
        add(orderBy);
        add(groupBy);	
		add(result);	
		add(condition);
   }

   /**
    * @see ifs.fnd.record.serialization.FndQueryRecordSerialization#parseQueryRecord(FndTokenReader)
    */
  public List<FndAbstractRecord> parseQueryRecord(FndTokenReader stream) throws ParseException
  {
		parse(stream);
		// The parsed rows go to the caller and the array is reset, so the query record does not
		// keep them.
		List<FndAbstractRecord> v = result.getInternalRecords();
		result.reset();
		return v;
  }

  /**
   * @see ifs.fnd.record.serialization.FndQueryRecordSerialization#formatQueryRecord(FndTokenWriter, FndAbstractArray)
   */
  public void formatQueryRecord(FndTokenWriter stream, FndAbstractArray result) throws ParseException
  {
	// The given array's null or existent state is mirrored before formatting; an array that is
	// neither leaves the own result unchanged apart from the update-allowed flag.
	if (result.isNull())	{
         this.result.setNull();
         this.result.setDirty(false);
	} else if (result.exist())	{
		this.result.setExistent();
		this.result.load(result.getInternalRecords());
	}
   	this.result.setUpdateAllowed(result.isUpdateAllowed());
  	format(stream);
  }
  
  public void setCondition(FndCondition cond)
  {
  	FndAbstractRecord rec = condition.getRecord();
  	rec.setCondition(cond);
  }
  
  public FndCondition getCondition()
  {
  	FndAbstractRecord rec = condition.getRecord();
  	return rec.getCondition();
  }
  
  public void setOrderBy(FndSortField ... fields) throws ifs.fnd.base.SystemException
  {
    // The clause is built against the bound view, and a failure to store it is rethrown as
    // SystemException.
    String orderByStr = FndSort.formatOrderByClause(condition.getRecord(), fields);
    try {
       orderBy.setValue(orderByStr);
    }
    catch (ApplicationException e) {
       throw new SystemException(e, "SETORDERBY:Cannot set the value of FndQueryRecord.orderBy attribute");
    }
  }

}
