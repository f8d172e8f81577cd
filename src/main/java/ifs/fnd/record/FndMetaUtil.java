/*
 * Finds an entity's generated class by naming convention and reads its metadata through
 * reflection. getEntityClass builds the class name, loads it, and rejects it unless it is a
 * public, abstract, non-interface subclass of FndLUEntityView. getEntityRecordMeta reads that
 * class's viewMeta field. getEntityAttributesMeta reads every FndAttributeMeta constant of its
 * nested Meta class, and the other two methods derive the table name and column list from those
 * results. Every failure is reported as a SystemException.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.util.Str;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class FndMetaUtil
{
	private FndMetaUtil()
	{
	}
	
	private static Class getEntityClass(String entityName) throws IfsException
	{
		// For example, "CustomerOrder" becomes "ifs.entity.customerorder.CustomerOrderEntity".
		entityName = "ifs.entity." + entityName.toLowerCase()+ "." + entityName + "Entity";
		try
		{
			Class<?> cls = Class.forName(entityName);
			Class<?> fndLUEntityViewClass = FndLUEntityView.class;
			if (!fndLUEntityViewClass.isAssignableFrom(cls))
				throw new SystemException("Class '&1' is not an instance of FndLUEntityViewClass", cls.getName());
			int modifiers = cls.getModifiers();
			if (!Modifier.isAbstract(modifiers))
				throw new SystemException("Class '&1' is not an abstract class", cls.getName());
			// Interfaces also report as abstract, so this check is needed to rule them out after
			// the abstract test passes.
			if (Modifier.isInterface(modifiers))
				throw new SystemException("Class '&1' is an interface", cls.getName());
			if (!Modifier.isPublic(modifiers))
				throw new SystemException("Class '&1' is not public", cls.getName());
			return cls;
		}
		catch (ClassNotFoundException ex)
		{
			throw new SystemException(ex, "Class '&1' not found", entityName);
		}
	}

	public static FndRecordMeta getEntityRecordMeta(String entityName) throws IfsException
	{
		try
		{
			Class<?> cls = getEntityClass(entityName);
			Field[] fields = cls.getDeclaredFields();
			for (Field field : fields)
			{
				int modifiers = field.getModifiers();
				// The field's declared type must be exactly FndRecordMeta; a subtype does not
				// match. get(null) works because the field is static.
				if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && FndRecordMeta.class==field.getType() && "viewMeta".equals(field.getName()))
					return (FndRecordMeta) field.get(null);
			}
			throw new SystemException("Field 'viewMeta' not found in class '&1'", cls.getName());
		}
		catch (IllegalAccessException ex)
		{
			throw new SystemException(ex, "Cannot fetch field 'vieMeta'");
		}
	}
	
	public static String getEntityDbViewName(String entityName) throws IfsException
	{
		return getEntityRecordMeta(entityName).getTable();
	}	
	
	public static FndAttributeMeta[] getEntityAttributesMeta(String entityName) throws IfsException
	{
		Class cls = getEntityClass(entityName);
		// The "$" form is the binary name of a nested class called Meta.
		String clsName = cls.getName() + "$Meta";
		String fldName = null;
		try
		{
			cls = Class.forName(clsName);
			int modifiers = cls.getModifiers();
			// Unlike the outer entity class, the nested class must not be abstract.
			if (Modifier.isAbstract(modifiers))
				throw new SystemException("Class '&1' is not an abstract class", cls.getName());
			if (Modifier.isInterface(modifiers))
				throw new SystemException("Class '&1' is an interface", cls.getName());
			if (!Modifier.isPublic(modifiers))
				throw new SystemException("Class '&1' is not public", cls.getName());
			if (!Modifier.isStatic(modifiers))
				throw new SystemException("Class '&1' is not static", cls.getName());

			List<FndAttributeMeta> attribs = new ArrayList<FndAttributeMeta>();
			Field[] fields = cls.getDeclaredFields();
			for (Field field : fields)
			{
				modifiers = field.getModifiers();
				if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && FndAttributeMeta.class==field.getType())
				{
					// The name is kept so that the IllegalAccessException message can name the
					// field that failed.
					fldName = field.getName();
					attribs.add((FndAttributeMeta) field.get(null));
				}
			}
			// The result follows getDeclaredFields, which guarantees no order.
			return attribs.toArray(new FndAttributeMeta[0]);
		}
		catch (ClassNotFoundException ex)
		{
			throw new SystemException(ex, "Class '&1' not found", clsName);
		}
		catch (IllegalAccessException ex)
		{
			throw new SystemException(ex, "Cannot fetch field '&1' from class '&2'", fldName, clsName);
		}
	}
	
	public static String[] getEntityDbAttributes(String entityName) throws IfsException
	{
		FndAttributeMeta[] attribs = getEntityAttributesMeta(entityName);
		List<String> dbAttrs = new ArrayList<String>(attribs.length);
		for (FndAttributeMeta meta : attribs)
		{
			String colName = meta.getColumn();
			// Attributes whose column Str.isEmpty reports as empty are left out, so the result can
			// be shorter than the meta array.
			if (!Str.isEmpty(colName))
				dbAttrs.add(colName);
		}
		return dbAttrs.toArray(new String[0]);
	}
}
