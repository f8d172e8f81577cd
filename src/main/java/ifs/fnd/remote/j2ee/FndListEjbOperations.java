/*
 * Record view FND_LIST_EJB_OPERATIONS whose single attribute OPERATIONS is an array of
 * FndEjbOperation records, so one instance carries a whole list of operations.
 */
package ifs.fnd.remote.j2ee;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class FndListEjbOperations extends FndView
{

	private static final FndRecordMeta viewMeta = new FndRecordMeta("FND","FND_LIST_EJB_OPERATIONS");
	private static final FndAttributeMeta operationsMeta = new FndAttributeMeta(viewMeta, "OPERATIONS");
	public final FndEjbOperationArray operations = new FndEjbOperationArray(operationsMeta);

	public FndListEjbOperations ()
	{
		super(viewMeta);
		add(operations);
	}

	@Override
	public FndAbstractRecord newInstance()
	{
		return new FndListEjbOperations();
	}

}
