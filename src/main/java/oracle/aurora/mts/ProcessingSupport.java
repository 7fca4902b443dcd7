package oracle.aurora.mts;

import com.sun.server.util.BeansUtil;
import com.sun.server.util.LocalStringManagerImpl;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.aurora.mts.log.TraceLog;
import oracle.aurora.util.ClassForName;

/**
 *  Initialize stages and pipeline management of each Service.
 */ 
public class ProcessingSupport 
	implements Cloneable
{ 

	static final String PIPELINE_GROUP_NAME = "pipeline";
	public static final String PIPELINE_STAGES = PIPELINE_GROUP_NAME + ".stages";

	public static final String STAGE_PREFIX = PIPELINE_GROUP_NAME + ".stage";
	public static final String STAGE_NAME = "name";
	public static final String STAGE_CLASS = "class";

	public static final String STATE_CLASS = PIPELINE_GROUP_NAME + ".state.class";

// Cloneable
	/**
	 *  Return a copy of the receiver bound to the given Service, with
	 *  each stage of the pipeline cloned for that Service.
	 */
	public ProcessingSupport clone(Service service) {
		ProcessingSupport copy = null;
		try {
			// super.clone() is shallow, so the copy would share the service and the stage array
			// with the receiver. Both are replaced below. stageNames and the state prototype stay
			// shared.
			copy = (ProcessingSupport)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException("Cannot clone ProcessingSupport");
		}
		copy.service = service;
		// A new array with each stage cloned for the new Service, so no stage is shared between
		// two Services.
		copy.pipeline = new ProcessingStage[pipeline.length];
		for (int i = 0; i < pipeline.length; i++)
			copy.pipeline[i] = pipeline[i].clone(service);
		return copy;
	}

	public ProcessingSupport create() {
		return null;
	}

	/**
	 *  Return a ProcessingState instance initialized for this pipeline.
	 */
	public ProcessingState createProcessingState(EndpointHandler handler) {
		// state is a prototype set by setProcessingState. Each handler gets its own clone, tied to
		// this pipeline's Service.
		ProcessingState new_state = (ProcessingState)state.clone(handler);
		new_state.setService(service);
		return new_state;
	}

// decls
	protected LocalStringManagerImpl ls;

	/**	The Service owning this pipeline */
	protected Service service = null;

	/**
	 *  Ordered collection of ProcessingStages.
	 */
	protected ProcessingStage[] pipeline = null;
	protected String[] stageNames;

	/**
	 *  Prototype instance for use as processing state
	 */
	protected ProcessingState state = null;


// defaults
	protected String getDefaultProcessingStateClassname() {
		return "oracle.aurora.mts.ProcessingState";
	}

// access
	/** Convenience method.  Returns the errorLog of the Service */
	protected TraceLog getServiceErrorLog() {
		return service.getErrorLog();
	}

	public ProcessingStage getStage(String stageName) {
		// stageNames and pipeline are parallel: the name at index i belongs to the stage at index
		// i. An unknown or null name returns null.
		for (int i = 0; i < stageNames.length; i++) {
			if (stageNames[i].equals(stageName))
				return pipeline[i];
		}
		return null;
	}

// actions
	/**
	 * Initialize the pipeline and the processing state from the given definition.
	 */
	protected void initialize(
		PipelineDefinition definition
	) {
		// The pipeline is built before the state. Either failure throws, and the details are left
		// in the Service error log.
		if (!setPipeline(definition))
			throw new RuntimeException(
				ls().getLocalString(
					"psup.unable3",
					"Unable to create processing pipeline: check error log and config files."
				)
			);
		if (!setProcessingState(definition))
			throw new RuntimeException(
				ls().getLocalString(
					"psup.unable4",
					"Unable to create processing state: check error log and config files."
				)
			);
	}

	protected LocalStringManagerImpl ls() {
		// A new string manager is built on every call.
		return new LocalStringManagerImpl(ProcessingSupport.class);
	}

	/**
	 * Run the pipeline.  Exceptions thrown by stages are pushed onto the
	 * <code>PipelineExceptions</code> of the state.  Returns true if no
	 * stage pushed an exception.
	 */
	public boolean process(
		ProcessingState handlerState,
		ServletRequest request, 
		ServletResponse response
	) {
		Exception exception = null;
		handlerState.reset(pipeline, request, response);
		for (int i = 0; i < pipeline.length; i++) {
			ProcessingStage stage = pipeline[i];
			// Every stage runs even after an earlier one failed. After a failure, a stage that
			// handles exceptions has its own exception pushed without a stack trace; every other
			// stage also prints it.
			if (exception != null && stage.handlesException()) {
				try { 
					stage.process(handlerState);
				} catch (Exception ex) { 
					PipelineExceptions pipelineExceptions = handlerState.getPipelineExceptions();
					exception = ex;
					pipelineExceptions.pushException(stage, ex);
				}
			} else {
				try {
					stage.process(handlerState);
				} catch (Exception ex) {
					ex.printStackTrace();
					PipelineExceptions pipelineExceptions = handlerState.getPipelineExceptions();
					exception = ex;
					pipelineExceptions.pushException(stage, ex);
				}
			}
		}
		return handlerState.getPipelineExceptions().isExceptionStackEmpty();
	}

	protected boolean setPipeline(PipelineDefinition definition) {
		stageNames = definition.stageNames;
		ProcessingStage[] stages = new ProcessingStage[stageNames.length];

		for (int i = 0; i < stages.length; i++) {
			try {
				// The class-name and property arrays are indexed like stageNames and must be at
				// least as long.
				stages[i] = (ProcessingStage)ClassForName.lookupClass_default(definition.stageClassNames[i]).newInstance();
				if (!definition.stageProperties[i].isEmpty()) {
					// Properties are read under "pipeline.stage.<name>", so a stage named "log"
					// uses "pipeline.stage.log".
					String prefix = new StringBuffer(STAGE_PREFIX).append('.').append(stageNames[i]).toString();
					BeansUtil.setProperties(stages[i], definition.stageProperties[i], prefix);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				TraceLog error = getServiceErrorLog();
				if (error != null) {
					error.write(1, ls().getLocalString("psup.unable", "Unable to create stage {0} : {1}.", new Object[]{ stageNames[i], ex.getMessage() }));
				}
				// The first stage that cannot be built ends the loop. pipeline is assigned only
				// after every stage succeeds, so it keeps its earlier value.
				return false;
			}
		}
		pipeline = stages;
		return true;
	}

	protected boolean setProcessingState(PipelineDefinition definition) {
		try {
			state = (ProcessingState)ClassForName.lookupClass_default(definition.stateClassname).newInstance();
		} catch (Exception ex) {
			TraceLog error = getServiceErrorLog();
			if (error != null) {
				error.write(1, ls().getLocalString("psup.unable2", "Unable to create processing state from {0} : {1}.", new Object[]{definition.stateClassname, ex.getMessage()}));
			}
			return false;
		}
		return true;
	}

// diags
	public String toString() {
		return new StringBuffer(getClass().getName())
			.append(" for ").append(service).toString();
	}

}
