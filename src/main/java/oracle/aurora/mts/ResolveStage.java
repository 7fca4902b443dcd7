package oracle.aurora.mts;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import oracle.aurora.mts.servlet.PartialPathException;
import oracle.aurora.mts.servlet.ServletRequestImpl;

/**
 * The stage that finds the servlet bound to the request's path in the service and executes it.
 * When only a prefix of the path names a servlet, that servlet runs with the rest of the path in
 * the request attribute ServletRequestImpl.EXTRA_PATH.
 */
public class ResolveStage implements ProcessingStage {

	protected Service service;

	public ProcessingStage clone(Service service) {
		ResolveStage stage = new ResolveStage();
		stage.service = service;
		return stage;
	}

	public boolean handlesException() {
		return false;
	}

	public void process(ProcessingState state) throws ServletException, IOException {
		ServletRequestImpl request = (ServletRequestImpl) state.getRequest();
		String path = request.getPath();
		Servlet servlet = null;
		Exception failure = null;
		try {
			servlet = service.getServlet(path);
		} catch (PartialPathException e) {
			path = e.resolvedPath;
			servlet = e.servlet;
			request.setAttribute(ServletRequestImpl.EXTRA_PATH, e.extraPath);
		} catch (ServletException | InstantiationException e) {
			failure = e;
		}
		state.setTargetServlet(path, servlet, failure);
		state.execute(this);
	}
}
