/*
 * Record view named FNDEJBOPERATION in the FND component, holding one text attribute NAME; one
 * instance describes one operation in an operation list.
 */
package ifs.fnd.remote.j2ee;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class FndEjbOperation extends FndView
{

	private static final FndRecordMeta viewMeta = new FndRecordMeta("FND","FNDEJBOPERATION");
	private static final FndAttributeMeta nameMeta = new FndAttributeMeta(viewMeta, "NAME");
	public final FndAlpha name = new FndAlpha(nameMeta);

	public FndEjbOperation ()
	{
		super(viewMeta);
		// The attribute is registered with the view so it takes part in the record's handling,
		// such as parsing and serialization.
		add(name);
	}

	@Override
	public FndAbstractRecord newInstance()
	{
		return new FndEjbOperation();
	}

}
