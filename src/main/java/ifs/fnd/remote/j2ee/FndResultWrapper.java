package ifs.fnd.remote.j2ee;

import ifs.fnd.base.FndContext;

import java.io.Serializable;

/**
 * Base class for container objects for a result transmitted to the skeleton.
 */
public abstract class FndResultWrapper implements Serializable
{
	/**
	 * Context to transmit to the skeleton.
	 */
	private FndContext ctx;

	/**
	 * Keeps the context reference as given. Subclasses add the result object itself.
	 */
	public FndResultWrapper(FndContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Returns the context of this wrapper.
	 */
	public FndContext getContext()
	{
		return ctx;
	}
}
