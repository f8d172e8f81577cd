package ifs.fnd.sf.storage;

import ifs.fnd.record.FndSqlValue;

/**
 * Helper class to tag PLSQL invocations written to the database log file.
 * <p>
 * This class is not built for multi-threaded access.
 */
public class FndPlsqlLogTagger 
{
	private static final String NL = "\n";
	private static final String DELIM = "\u0001";

	private static final String RECURSIVE = "RECURSIVE";

	enum TagType { STMT, BIND, RESULT, TRACE };

	enum TagPosition { START, END };  

	private StringBuilder buf = new StringBuilder();
	private boolean recursive;

	FndPlsqlLogTagger(boolean recursive) 
	{
		this.recursive = recursive;
	}

	private void appendTag(TagPosition pos, TagType type) {
		buf.append("<");
		if (pos==TagPosition.END) 
		  buf.append("/"); 
		buf.append("PLSQL").append(DELIM);
		if (recursive) 
		  buf.append(RECURSIVE).append(DELIM);
		buf.append(type.name()).append(">");
	}

	public static String tagStatement(String stmt, boolean recursive) 
	{
		FndPlsqlLogTagger tagger = new FndPlsqlLogTagger(recursive);
		tagger.buf.append(NL);
		tagger.appendTag(TagPosition.START, TagType.STMT);
		tagger.buf.append(NL).append(stmt.trim()).append(NL);
		tagger.appendTag(TagPosition.END, TagType.STMT);
		return tagger.getLogText();
	}

	public static String tagTrace(String trace, boolean recursive) 
	{
		FndPlsqlLogTagger tagger = new FndPlsqlLogTagger(recursive);
		tagger.buf.append(NL);
		tagger.appendTag(TagPosition.START, TagType.TRACE);
		tagger.buf.append(NL).append(trace.trim()).append(NL);
		tagger.appendTag(TagPosition.END, TagType.TRACE);
		return tagger.getLogText();
	}

	public void startBindParameters() {
		buf.append(NL);
		appendTag(TagPosition.START, TagType.BIND);
		buf.append(NL);  
	}

	public void addBindParameter(int pos, FndSqlValue param, String value) {
		buf.append(" [").append(pos)
		.append("] ").append(param.getName())
		.append(":").append(param.getType())
		.append("/").append(param.getDirectionName())
		.append("=").append(value)
		.append(NL);
	}

	public void endBindParameters() {
		appendTag(TagPosition.END, TagType.BIND);
	}

	public void startResultParameters() {
		buf.append(NL);
		appendTag(TagPosition.START, TagType.RESULT);
		buf.append(NL);	   
	}

	public void addResultParameter(int pos, FndSqlValue param, String value) {
		buf.append(" [").append(pos)
		.append("] ").append(param.getName())
		.append(":").append(param.getType())
		.append("/").append(param.getDirectionName())
		.append("=").append(value)
		.append(NL);
	}

	public void endResultParameters() {
		appendTag(TagPosition.END, TagType.RESULT);	   
	}

	public String getLogText() {
		return buf.toString();
	}
}
