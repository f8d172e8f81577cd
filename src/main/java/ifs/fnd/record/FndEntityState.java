package ifs.fnd.record;

/**
 * Base class of all entity states to be represented as record attributes.
 * 
 */
public abstract class FndEntityState extends FndEnumeration
{
	/**
	 * Class representing one entity state value.
	 */
	public abstract static class Enum
	{
		/**
		 * Fixed at construction; a state value cannot change between final and non-final.
		 */
		private boolean isFinal;

		/**
		 * @param isFinal Whether this state value represents a final state
		 */
		protected Enum(boolean isFinal)
		{
			this.isFinal = isFinal;
		}

		/**
		 * Returns whether this is a final state.
		 */
		public boolean isFinal()
		{
			return isFinal;
		}

		/**
		 * Returns the state value.
		 */
		public abstract String getValue();
		
		/**
		 * Returns the database value. Defaults to the state value.
		 * @see #getValue()
		 */
		public String getDatabaseValue()
		{
			return getValue();
		}

	}

	protected FndEntityState(FndAttributeMeta meta)
	{
		super(meta);
	}

	/**
	 * @return true if the entity is in a final entity state.
	 */
	public boolean isFinal()
	{
		Enum state = (Enum)internalGetValue();
		// An entity with no state value counts as not final.
		return state == null ? false : state.isFinal();
	}

	/**
	 * Returns the entity state object.
	 */
	public Enum getStateValue()
	{
		// Returns null when no state is set.
		return (Enum)internalGetValue();
	}
}
