/*
 * Serializable carrier for a remote call's result: a security parameter, an out header and an out
 * body, each held as an FndSkeletonParameter with a byte-array value.
 */
package ifs.fnd.remote.j2ee;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.remote.FndSkeletonParameter;

import java.io.Serializable;

public class FndInvocationResult implements Serializable
{
	private FndSkeletonParameter fndSecurity;
	private FndSkeletonParameter outHeader;
	private FndSkeletonParameter outBody;

	public FndInvocationResult()
	{
	}

	public FndInvocationResult(FndSkeletonParameter fndSecurity,FndSkeletonParameter outHeader)
	{
		this.fndSecurity  = fndSecurity;
		this.outHeader = outHeader;
	}

	public FndInvocationResult(FndSkeletonParameter fndSecurity)
	{
		this.fndSecurity  = fndSecurity;
	}

	public FndSkeletonParameter getFndSecurity()
	{
		return fndSecurity;
	}

	public FndSkeletonParameter getOutHeader()
	{
		return outHeader;
	}

	public FndSkeletonParameter getOutBody()
	{
		return outBody;
	}

	public void setFndSecurity(FndSkeletonParameter fndSecurity)
	{
		this. fndSecurity = fndSecurity;
	}

	public void setOutHeader(FndSkeletonParameter outHeader)
	{
		this. outHeader = outHeader;
	}

	public void setOutBody(FndSkeletonParameter outBody)
	{
		this. outBody = outBody;
	}

	public void setOutBody(String outBody)
	{
		try
		{
			// The string is turned into bytes by FndBufferUtil, and its checked ParseException is
			// rethrown unchecked so callers need not handle it.
			setOutBody(FndBufferUtil.toByteArray(outBody));
		}
		catch(ParseException e)
		{
			throw new IfsRuntimeException(e,"INVOCATIONRESULTSETOUTBODY:Failed setting out body");
		}
	}

	public void setOutBody(byte[] outBody)
	{
		// The parameter object is created lazily and reused afterwards, so a parameter passed in
		// earlier through the other setter gets its value replaced, not swapped out.
		if (this.outBody == null)
			this.outBody = new FndSkeletonParameter();
		this.outBody.value = outBody;
	}

	public void setOutHeader(byte[] outHeader)
	{
		if (this.outHeader == null)
			this.outHeader = new FndSkeletonParameter();
		this.outHeader.value = outHeader;
	}

}
