/*
 * Embeds a Swing WalkaboutPanel in an Eclipse editor through an SWT/Swing bridge frame. The panel
 * is built and started in a callback on the AWT thread, and dispose runs on the workbench UI
 * thread. The volatile closed flag and panel field are shared between those threads so that a
 * panel started around closing time still gets stopped. The editor never saves or becomes dirty,
 * and its themed title image is loaded lazily and freed on dispose.
 */
package com.tallarix.rice.walkabout.editor;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.rice.walkabout.basicui.WalkaboutPanel;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class WalkaboutEditor extends EditorPart{

	private SWTSwingFriendlyFrame swingFrame;
	private volatile WalkaboutPanel walkabout;
	private Image titleImage;
	/**
	 * Set only by dispose and read by the AWT callback, so it must be visible across threads.
	 */
	private volatile boolean closed = false;
	
	@Override
	public void dispose() {
		
		// Repeated dispose calls return here, so the frame and image are released only once.
		if(closed){
			return;
		}
		closed = true;
		
		if(walkabout != null){
			walkabout.stopProcessing();
		}
		
		if(swingFrame != null){
			swingFrame.dispose();
		}
		
		if(titleImage != null){
			titleImage.dispose();
		}
		
		super.dispose();
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		
	}

	@Override
	public void doSaveAs() {
	  
	}

	@Override
	public boolean isDirty() {
		// Always clean, so the workbench never prompts to save when the editor closes.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		
		setTitleToolTip("Not Null");
		setPartName("Walkabout!");
		setSite(site);
		setInput(input);
	}

	@Override
	public String getTitleToolTip() {
		return "No null";
	}
	
	@Override
	public String getPartName() {
		return "Walkabout";
	}

	@Override
	public void createPartControl(Composite parent) {
		// The Swing panel is built on the AWT thread once the embedded frame exists
		swingFrame = SWTSwingFriendlyFrame.createWithAWTCallback(parent, new Runnable() {
			@Override
			public void run() {
				
				// If the editor closed before the AWT callback ran, no panel is created or
				// started.
				if(closed){
					return;
				}
				
				walkabout = new WalkaboutPanel();
				swingFrame.getContentPane().setLayout(new BorderLayout());
		  	  	swingFrame.getContentPane().add(walkabout, BorderLayout.CENTER);
				walkabout.invalidate();
		  	  	walkabout.createCildren();
				walkabout.startProcessing();
				if(closed){
					// closed while starting: dispose may have found no panel to stop
					walkabout.stopProcessing();
				}
		  	  	// Validating after the panel is added lets the frame lay out the new content.
		  	  	swingFrame.getRootPane().validate();
			}
		});
	}

	@Override
	public void setFocus() {
		
	}

	@Override
	public Image getTitleImage() {
		// The image is built once and then cached, and dispose frees it.
		if(titleImage == null){
			String theme = DBThemeManager.getInstance().getActiveTheme();
			try(InputStream stream = WalkaboutEditor.class.getResourceAsStream("/icons/"+theme+"/kangaroo.png")){
				titleImage = new Image(getSite().getShell().getDisplay(), stream);
			}catch(IOException e){
				// the image is read; only closing its stream failed
			}
		}
		return titleImage;
	}
}
