/*
 * Loads the generic aspect configuration once, from an XML resource on the class path. The result
 * is a map from upper-cased package name to the aspect class names registered for that package.
 * The nested Holder class builds the single instance the first time getAspectsForPackage is
 * called. Java class initialisation therefore makes loading lazy and one-time. The constructor
 * parses the file into a record, then walks each aspect and each of its package entries, splitting
 * package names on spaces and commas. Failures are logged and rethrown as runtime exceptions,
 * which reach callers as an ExceptionInInitializerError from Holder.
 */
package ifs.fnd.record;

import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.service.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The configuration for generic aspects, mapping aspects to IFS packages.
 */
public final class FndGenericAspectConfig
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String CONFIG_FILE_NAME = "ifs-generic-aspect-config.xml";

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Static
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static class Holder
	{
		static final FndGenericAspectConfig CONFIG;

		static
		{
			CONFIG = new FndGenericAspectConfig(CONFIG_FILE_NAME);
		}
	}

	static List<String> getAspectsForPackage(String packageName)
	{
		// Returns null for a package with no registered aspects. The key must already be upper
		// case, since keys are stored upper-cased.
		return Holder.CONFIG.pkgMap.get(packageName);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Variables
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private final Map<String, List<String>> pkgMap;

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Construction
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Construct a configuration object by loading the configuration file.
	 */
	private FndGenericAspectConfig(String xmlFileName)
	{
		Logger log = LogMgr.getFrameworkLogger();

		try
		{
			pkgMap = Util.newHashMap();

			// The leading slash makes the name absolute from the class path root instead of
			// relative to this class's package.
			URL url = getClass().getResource("/" + xmlFileName);

			if (url == null)
				throw new SystemException("FNDASPECTCONFIG:Cannot find configuration file '&1'", xmlFileName);

			GenericAspectConfig configRecord = new GenericAspectConfig();

			try
			{
				InputStream is = url.openStream();
				try
				{
					FndXmlUtil.parseRecord(is, configRecord, false);
				}
				finally
				{
					// Closing in finally releases the stream even when parsing throws.
					is.close();
				}
			}
			catch (IOException io)
			{
				throw new SystemException(io, "FNDASPECTCONFIGIO:IO error accessing file '&1'; &2", xmlFileName, io.toString());
			}

			if( log.debug )
			{
				log.debug( "Loading configuration file:" );
				log.debug( "   xmlFileName  = &1" , xmlFileName );
				log.debug( "   configRecord = &1" , configRecord.getClass().getName() );
				log.debug( FndDebug.formatDebugRecord( configRecord ) );
				log.debug( "" );
			}

			// Transfer loaded configuration data to the package map

			for (int i = 0; i < configRecord.aspects.size(); i++)
			{
				GenericAspect aspect = configRecord.aspects.get(i);

				aspect.className.checkValuePresent();
				String className = aspect.className.getValue();

				for (int j = 0; j < aspect.packages.size(); j++)
				{
					GenericAspectPackage pkg = aspect.packages.get(j);

					pkg.packageName.checkValuePresent();
					// Example: "abc, def" becomes "ABC, DEF", which the tokenizer splits into
					// "ABC" and "DEF". Adjacent delimiters yield no empty tokens.
					String pkgNames = pkg.packageName.getValue().toUpperCase();

					StringTokenizer st = new StringTokenizer(pkgNames, " ,");

					while (st.hasMoreTokens())
					{
						String pkgName = st.nextToken();
						List<String> classList = pkgMap.get(pkgName);

						// If no other class has been registered
						// for this package before, create a new list

						if (classList == null)
						{
							classList = new ArrayList<String>();
							pkgMap.put(pkgName, classList);
						}

						// Register this aspect class
						if (!classList.contains(className))
							classList.add(className);
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			// Runtime exceptions are logged and rethrown unchanged. Checked IfsExceptions are
			// wrapped below, because the constructor declares none.
			log.error(e);
			throw e;
		}
		catch (IfsException e)
		{
			log.error(e);
			throw new IfsRuntimeException(e, "FNDASPECTCONFIGFAIL:Failed to initialize the configuration cache for generic aspects: &1", e.getMessage());
		}
	}
}
