/*
 * Hands out storage objects for LU wrapper views from static factory methods, each backed by a
 * fresh anonymous FndEntityHandler. Every operation brackets its handler call with beforeCall,
 * which is given an operation name, and afterCall in a finally block, so afterCall runs even when
 * the call throws. The openView argument reaches the constructors but none of them keeps it. The
 * returned objects share no state with each other.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndLUWrapperView;
import ifs.fnd.record.FndQueryRecord;

/**
 * This class creates the default IfsWrapperHandlers.
 */
public class FndLUWrapperHandlerFactory
{
   /**
    * Private so that the class is used only through its static factory methods.
    */
   private FndLUWrapperHandlerFactory()
   {
   }
   
	/**
	 * Each call builds a new handler with its own FndEntityHandler, so nothing is cached or shared
	 * between callers.
	 */
	public static IFndLUWrapperHandler getHandler()
	{
		return new LUWrapperHandler();
	}
	
	/**
	 * The view goes to a constructor that ignores it, so the result behaves like the one from the
	 * no-argument getHandler.
	 */
	public static IFndLUWrapperHandler getHandler(FndLUWrapperView openView)
	{
		return new LUWrapperHandler(openView);
	}

	public static IFndLUWrapperQuery createQueryInterface(FndLUWrapperView openView)
	{
		return new QueryStorage(openView);
	}
	
	public static IFndLUWrapperSave createSaveInterface(FndLUWrapperView openView)
	{
		return new SaveStorage(openView);
	}
	
	private static class QueryStorage implements IFndLUWrapperQuery
	{
		/**
		 * Each QueryStorage owns its own handler instance.
		 */
		private FndEntityHandler handler = new FndEntityHandler()
		{
			
		};
		
		public QueryStorage(FndLUWrapperView openView) 
		{
			
		}
		
		@Override
		public FndAbstractArray query(FndQueryRecord condition)	throws IfsException 
		{
			handler.beforeCall("query");
			try   
			{
				// The empty array is created from the condition's record, so its element type
				// matches the queried record. handler.query fills that array, and the same array
				// is then returned.
				FndAbstractRecord rec  = condition.condition.getRecord();
				FndAbstractArray array = rec.newArrayInstance();
				handler.query(condition, array);
				return array;
			}
			finally 
			{
				handler.afterCall();
			}
		}
		
	}
	
	private static class SaveStorage implements IFndLUWrapperSave
	{
		private FndEntityHandler handler = new FndEntityHandler()
		{
			
		};
		
		SaveStorage(FndLUWrapperView openView)
		{
			
		}
		
		@Override
		public void save(FndLUWrapperView inRecord) throws IfsException
		{
			// The operation name "save" is passed before the call, and afterCall in the finally
			// block closes the bracket.
			handler.beforeCall("save");
			try   
			{
				handler.save(inRecord);
			}
			finally 
			{
				handler.afterCall();
			}
		}		
	}
	
	private static class LUWrapperHandler implements IFndLUWrapperHandler 
	{
		private FndEntityHandler handler = new FndEntityHandler()
		{
			
		};
		
		/**
		 * Delegates to the no-argument constructor, so openView is dropped.
		 */
		LUWrapperHandler(final FndLUWrapperView openView)
		{
			this();
		}
		
		public LUWrapperHandler() 
		{
			
		}

		@Override
		public FndAbstractArray query(FndQueryRecord condition) throws IfsException 
		{
			handler.beforeCall("query");
			try   
			{
				FndAbstractRecord rec  = condition.condition.getRecord();
				FndAbstractArray array = rec.newArrayInstance();
				handler.query(condition, array);
				return array;
			}
			finally 
			{
				handler.afterCall();
			}
		}
		
		@Override
		public void save(FndLUWrapperView inRecord) throws IfsException 
		{
			handler.beforeCall("save");
			try   
			{
				handler.save(inRecord);
			}
			finally 
			{
				handler.afterCall();
			}
		}
		
		@Override
		public boolean exist(FndLUWrapperView inRecord) throws IfsException
		{		   
			handler.beforeCall("exist");
			try   
			{
				return handler.exist(inRecord);
			}
			finally 
			{
				handler.afterCall();
			}
		}

		@Override
		public FndLUWrapperView populate(FndLUWrapperView inRecord) throws IfsException
		{
			// The handler receives "Populate" with a capital P, exactly as written here.
			handler.beforeCall("Populate");
			try   
			{
				// The cast requires the handler to return an FndLUWrapperView; any other record
				// type fails with a ClassCastException.
				return (FndLUWrapperView)handler.populate(inRecord);
			}
			finally 
			{
				handler.afterCall();
			}
	    }

		@Override
		public FndLUWrapperView get(FndLUWrapperView inRecord) throws IfsException
		{
			handler.beforeCall("get");
			try   
			{
				return (FndLUWrapperView)handler.get(inRecord);
			}
			finally 
			{
				handler.afterCall();
			}
		}

		@Override
		public void prepare(FndLUWrapperView inRecord) throws IfsException
		{
			// prepare is reported to the handler as "getDefaults" and returns nothing. The caller
			// sees only what getDefaults does to inRecord.
			handler.beforeCall("getDefaults");
			try   
			{
				handler.getDefaults(inRecord);
			}
			finally 
			{
				handler.afterCall();
			}			
		}
	}
}
