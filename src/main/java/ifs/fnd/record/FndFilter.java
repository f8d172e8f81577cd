/*
 * Serializable holder for a filter that has a package and a name, plus its FROM and WHERE clause
 * text and a record of parameter attributes. Parameters start as an empty record and are appended
 * through addParameter. toString joins the package and the name with a dot.
 */
package ifs.fnd.record;

import java.io.Serializable;

/**
 * Represents an IFS/Filter.
 */
public class FndFilter implements Serializable
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Variables
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Package in which the filter resides
	private String pkg;
	// Name of the filter
	private String name;
	// FROM clause
	private String from;
	// WHERE clause
	private String where;
	// Parameters
	private FndRecord parameters;

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Construction
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * CTOR
	 */
	public FndFilter(String pkg, String name, String from, String where)
	{
		this.pkg = pkg;
		this.name = name;
		this.from = from;
		this.where = where;
		// This record is created here and returned directly by getParameters, so callers share and
		// can change it.
		parameters = new FndRecord();
	}

	public void addParameter(FndAttribute param)
	{
		parameters.add(param);
	}

	public FndRecord getParameters()
	{
		return parameters;
	}

	public String getPackage()
	{
		return pkg;
	}

	public String getName()
	{
		return name;
	}

	public String getFrom()
	{
		return from;
	}

	public String getWhere()
	{
		return where;
	}

	public String toString()
	{
		// Example: package "P" with name "F" gives "P.F"; a null part prints as "null".
		return pkg + "." + name;
	}
}
