/*
 * Prints the file of each SVNKit event it receives, and never cancels the operation because
 * checkCancelled returns without throwing.
 */
package br.jalrivo.dcc.llp.model.source.svn;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;

public class SVNEventHandler implements ISVNEventHandler {
	
	public void checkCancelled() throws SVNCancelException {
		
	}

	public void handleEvent(SVNEvent event, double progress) throws SVNException {

		System.out.println(event.getFile());
		
	}

}
