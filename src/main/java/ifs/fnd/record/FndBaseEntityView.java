package ifs.fnd.record;

import ifs.fnd.base.ValidationException;

/**
 * <p>This class is a convenient base class for views of entities.</p>
 */
public class FndBaseEntityView extends FndPersistentView {

	public FndBaseEntityView() {
        	// With assertions enabled this throws AssertionError. Use a constructor that supplies
        	// a name or a meta.
        	assert false;
        }

	public FndBaseEntityView(String name, String table) {
		super(new FndRecordMeta(name, table));
	}
	
	public FndBaseEntityView(FndRecordMeta meta) {
		super(meta);
	}

	/**
	 * @see ifs.fnd.record.FndAbstractRecord#newInstance
	 */
	public FndAbstractRecord newInstance() {
		// The new view shares this view's meta and does not copy it.
		return new FndBaseEntityView(meta);
	}
	
    	
        /**
	 * Hook method for getting the current entity state.
	 * The default implementation always returns null.
	 * Subclasses that implement entity state rules should provide its 
         * own implementation of this method.
	 */
	public FndEntityState entityState() {
		return null;
	}
    	
        /**
	 * Hook method for getting the state rules that apply to the given state.
	 * The default implementation always returns null.
	 */
	public FndStateRules getStateRules(FndEntityState.Enum state)
	{
		return null;
	}
    	

	/**
	 * Returns true if the state of this record is a final state. 
	 * If there is currently no defined state for this record, it is not in a final state.
	 */
	public final boolean isInFinalState() {
		FndEntityState state = this.entityState();
		// With no state defined the record is never in a final state, so the check in validate()
		// passes.
		if(state == null)
			return false;
		else return state.isFinal();
	}

	/**
	 * Rejects new or modified records that are in a final state, unless the
	 * record is being imported, and then performs the standard validation.
	 */
	public void validate(boolean abort) throws ValidationException {
		FndRecordState state;
		// Importing records skip the final-state check. Only new or modified records in a final
		// state are rejected, and this happens before the standard validation runs.
		if(!isImporting()){
			if((state = this.getState()) != null){
				if(state == FndRecordState.MODIFIED_RECORD || state == FndRecordState.NEW_RECORD){
					if(this.isInFinalState()) {
						throw new ValidationException(null, Texts.FINALSTATEMOD, this.getEntity() );
					}
				}
			}
			
		}
		super.validate(abort);
	}
}
