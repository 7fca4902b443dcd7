/*
 * Reads a pipeline description from a ParameterReferenceParser in a fixed order. It takes the
 * pipeline class name, a comma-separated list of stage names, each stage's class name and
 * properties, and an optional state class. The three stage arrays run parallel to the stage names.
 * create instantiates the pipeline class and hands this definition to its initialize method.
 */
package oracle.aurora.mts;

import com.sun.server.util.TypeUtil;

import java.util.Properties;

import oracle.aurora.namespace.util.EndOfGroup;
import oracle.aurora.namespace.util.ParameterFormatException;
import oracle.aurora.namespace.util.ParameterReferenceParser;
import oracle.aurora.util.ClassForName;

/**
 *	The PipelineDefinition class is used to define processing tasks for a
 * pipeline from a properties file.  The properties file must have the
 * following form:
 * <code>
 *   pipeline.class:my.pipeline.Class
 *   pipeline.stages:stage1,stage2
 *   pipeline.stage.stage1.class:my.stage1.Class
 *   pipeline.stage.stage1.param2:val2
 *   pipeline.stage.stage2.class:my.stage2.Class
 *   pipeline.stage.stage2.param2:val2
 * </code>
 *
 * You can also include the <code>pipeline.state.class</code> in order to
 * set the type of Class you want associated with the pipeline.
 */
public class PipelineDefinition
{
	String pipelineClassname;
	String[] stageNames;
	String[] stageClassNames;
	Properties[] stageProperties;
	String stateClassname;
	
	public static final String DEFAULT_STATE_CLASS_NAME =
		"oracle.aurora.mts.ProcessingState";
	public static final String PIPELINE_GROUP_NAME = "pipeline";
	public static final String PIPELINE_CLASS_NAME = "pipeline.class";
	public static final String PIPELINE_STAGES = PIPELINE_GROUP_NAME + ".stages";
	public static final String STAGE_PREFIX = "pipeline.stage";
	public static final String STAGE_NAME = "name";
	public static final String STAGE_CLASS = "class";
	public static final String STATE_CLASS = "pipeline.state.class";
	
	public PipelineDefinition(ParameterReferenceParser parser) throws Exception {
		pipelineClassname = parser.nextStringMatching(PIPELINE_GROUP_NAME,
			PIPELINE_CLASS_NAME);
		String names = parser.nextStringMatching(PIPELINE_GROUP_NAME,
			PIPELINE_STAGES);
		// For "stage1,stage2" this gives two names, and the class and properties arrays are sized
		// to match.
		stageNames = TypeUtil.stringToArray(names, ",");
		stageClassNames = new String[stageNames.length];
		stageProperties = new Properties[stageNames.length];
		for (int i = 0; i < stageNames.length; i++) {
			try {
				// The key is pipeline.stage.<name>. followed by what ClassForName.classNameOf
				// returns for "class".
				stageClassNames[i] = parser.nextStringMatching(PIPELINE_GROUP_NAME,
					STAGE_PREFIX + "." + stageNames[i] + "." +
					ClassForName.classNameOf(STAGE_CLASS));
			} catch (EndOfGroup g) {
				// A missing or malformed stage class becomes a ConfigException naming the stage;
				// failures reading the pipeline class or stage list above propagate unchanged.
				throw new ConfigException("Unable to create processing stage: " +
					stageNames[i]);
			} catch (ParameterFormatException pfe) {
				throw new ConfigException("Unable to create processing stage: " +
					stageNames[i]);
			}
			
			String prefix = STAGE_PREFIX + "." + stageNames[i];
			// Collects each property whose key starts with pipeline.stage.<name>, such as
			// pipeline.stage.stage1 for the first stage.
			stageProperties[i] = parser.propertiesStartingWith(PIPELINE_GROUP_NAME,
				prefix);
		}
		try {
			stateClassname = parser.nextStringMatching(PIPELINE_GROUP_NAME,
				STATE_CLASS);
		} catch (EndOfGroup g) {
		} catch (ParameterFormatException pfe) {}
		// A missing or malformed state class is not an error; the default ProcessingState class
		// name is used instead.
		if (stateClassname == null) stateClassname = DEFAULT_STATE_CLASS_NAME;
	}
	
	public ProcessingSupport create()
		throws Exception
	{
		// The cast throws ClassCastException if the named class is not a ProcessingSupport.
		ProcessingSupport support = (ProcessingSupport)
			ClassForName.lookupClass_default(pipelineClassname).newInstance();
		// initialize receives this definition and can read its stage data through the getters
		// below, which return the stored arrays, not copies.
		support.initialize(this);
		return support;
	}
	
	public String getPipelineClassname()
	{
		return pipelineClassname;
	}
	
	public String[] getStageClassNames()
	{
		return stageClassNames;
	}
	
	public String[] getStageNames()
	{
		return stageNames;
	}
	
	public Properties[] getStageProperties()
	{
		return stageProperties;
	}
	
	public String getStateClassname()
	{
		return stateClassname;
	}
}
