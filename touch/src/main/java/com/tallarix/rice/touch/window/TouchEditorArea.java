package com.tallarix.rice.touch.window;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ICloseNotifier;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObjectModel;
import com.tallarix.rice.dashboardsuite.util.ISwingFileExtensionHandler;
import com.tallarix.rice.graphnav.SwingFileExtensionHandler;
import com.tallarix.rice.graphnav.treeobj.GridTreeObject;
import com.tallarix.swingbean.PageScrollingViewer;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;
import com.tallarix.swingbean.ui.AbsolutePanel;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provided as a means to determine what file path, identifier or adapter should provide the
 * contents within an editor area on the Touch screen.
 * Also, provides additional information to the content area on how to set the icon on its editor
 * tabs area after dealing with editor content.
 */
public class TouchEditorArea extends JPanel implements ICloseNotifier, IMustBeClosed {

	private static final long serialVersionUID = 1L;
	static final String IMAGE_FILE_EXTENSION = ".png";
	static final String IMAGE_TYPE = "png";

	/** The file used to create this window (may be null) */
	private File sourceFile;
	/** The underlying component providing the custom content to be displayed within this editor area */
	private Component actualComp;
	/** The close action that might need to be hooked to the underlying component */
	private Runnable closeAction = null;
	/** The source object, assigned once it is initialized from an actual object or file path */
	private Object sourceIdentifier;
	
	private TouchContentArea contentArea;
	private boolean updateNeeded = false;
	/** The most recent screen shot taken of this editor area */
	private Icon screenShot = null;
	/** The placeholder image that is used to represent the page before any screen shot or thumbnail exists */
	private static ImageIcon placeHolder = UIUtils.getDashBoardBackground();
	/** Used in calculating the screen shot of the editor region. Only one instance is needed */
	private static Robot robot;
	/** Incase the thumbnail could not be saved or read, this will still provide reference information */
	private Logger logger = Logger.getLogger(TouchEditorArea.class.toString());
	private Image thumbnail = null;
	private String thumbnailPath = null;
	private static IFileStore pathToThumbnailDirectory = null;

	public TouchEditorArea(TouchContentArea contentArea, File file, String pPathToThumbnail)
	{
		this(contentArea, pPathToThumbnail);
		init(file);
		// updateNeeded is set only after init, so the first initFromComponent never refreshes the
		// tabs. A later re-init, such as a placeholder being replaced, does refresh them, unless
		// the area still holds no component or only a placeholder.
		updateNeeded = actualComp != null && !(actualComp instanceof TouchPlaceholderPanel);
	}
	public TouchEditorArea(TouchContentArea contentArea, String identifier, String pPathToThumbnail)
	{
		this(contentArea, pPathToThumbnail);
		init(identifier);
		updateNeeded = actualComp != null && !(actualComp instanceof TouchPlaceholderPanel);
	}
	public TouchEditorArea(TouchContentArea contentArea, IEmbeddedEditorProviderSwing editorProvider, String pPathToThumbnail)
	{
		this(contentArea, pPathToThumbnail);
		init(editorProvider);
		updateNeeded = actualComp != null && !(actualComp instanceof TouchPlaceholderPanel);
	}
	public TouchEditorArea(TouchContentArea contentArea, TreeObject treeObject, String pPathToThumbnail)
	{
		this(contentArea, pPathToThumbnail);
		init(treeObject);
		updateNeeded = actualComp != null && !(actualComp instanceof TouchPlaceholderPanel);
	}
	public TouchEditorArea(TouchContentArea contentArea, Component component, String pPathToThumbnail){
		this(contentArea, pPathToThumbnail);
		// The component path skips init, so the source must be recorded here.
		this.sourceIdentifier = component;
		initFromComponent(component);
		updateNeeded = actualComp != null && !(actualComp instanceof TouchPlaceholderPanel);
	}

	protected TouchEditorArea(TouchContentArea contentArea, String pathToThumbnail)
	{
		this.contentArea = contentArea;
		// thumbnailPath is kept only when the file already exists. Otherwise saveThumbnail picks a
		// numbered slot instead of the given path.
		if(pathToThumbnail != null){
			try{
				File f = new File(pathToThumbnail);
				if(f.exists()){
					thumbnail = ImageIO.read(f);
					thumbnailPath = pathToThumbnail;
				}
			} catch(IOException e) {
				logger.warning("Image could not be read.");
			}
		}
	
		// place it in a grid layout so it will fill the entire display area
		setLayout(new GridLayout(1, 1, 0, 0));
		
		putClientProperty("bgImage", UIUtils.getDashBoardBackground());
		putClientProperty("bgFill", "fit");
		putClientProperty("bgAnchor", "center");
		
		// One Robot is shared by all instances. If creation fails, the next constructed area tries
		// again.
		if (robot == null) {
			try{
				robot = new Robot();
			}catch(AWTException e){
				logger.warning("ROBOT DIDN'T INSTANTIATE PROPERLY");
			}
		}
	}
	
	/**
	 * @return - the object this editor area was created from
	 */
	public Object getSourceObject()
	{
		return sourceIdentifier;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#getName()
	 */
	@Override
	public String getName() {
		// The name comes from the embedded component first, then the source identifier, then the
		// panel's own name.
		if (actualComp != null)
			return actualComp.getName();
		if (sourceIdentifier != null)
			return sourceIdentifier.toString();
		return super.getName();
	}

	/**
	 * Initialize the editor panel window contents according to the object passed
	 * @param obj
	 * @return - true if initialization was successful
	 */

	protected boolean init(Object obj)
	{
		String identifier = null;
		if (obj instanceof String)
		{
			identifier = obj.toString();
			IdentifiableObjectRegistry reg = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
			if (reg != null)
				obj = reg.findIdentifiableObject(identifier);
		}
		// An unresolved string identifier still gets through, so it can show a placeholder below.
		if (obj == null && identifier == null)
			// nothing to render
			return false;
		IEmbeddedEditorProviderSwing selection = null;
		Component fileComponent = null;
		if (obj instanceof IEmbeddedEditorProviderSwing)
			selection = (IEmbeddedEditorProviderSwing)obj;
		else if (obj instanceof File)
		{
			sourceFile = (File)obj;
			ISwingFileExtensionHandler handler = SwingFileExtensionHandler.getShared();
			try {
				fileComponent = handler.openFile(((File)obj).getAbsolutePath());
			} catch (CoreException e) {
				return false;
			}
		}
		else if (obj != null)
			selection = Platform.getAdapterManager().getAdapter(obj, IEmbeddedEditorProviderSwing.class);
		if (selection instanceof GridTreeObject)
		{
			sourceFile = ((GridTreeObject)obj).getFile();
		}
		if (selection != null)
		{
			// an embedded editor provider
			if (sourceFile != null)
				sourceIdentifier = sourceFile;
			else if (obj instanceof IIdentifiableObject)
				sourceIdentifier = ((IIdentifiableObject)obj).getPrimaryIdentifier();
			// Falls back to the object itself when there is neither a source file nor a primary
			// identifier.
			if (sourceIdentifier == null)
				sourceIdentifier = obj;
			Component [] comps = null;
			// create our document to send to the editor
			try
			{
				// The editor receives an "editor" element with template "touch" to build its touch
				// layout.
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element e = doc.createElement("editor");
				e.setAttribute("template", "touch");
				doc.appendChild(e);
				comps = selection.createContents(e);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			// Only the first component is shown. A null or empty result falls through and returns
			// false.
			if (comps != null && comps.length > 0)
			{
				initFromComponent(comps[0]);
				return true;
			}
		}
		else if (identifier != null)
		{
			// unresolved identifier, show a placeholder for it
			sourceIdentifier = identifier;
			initFromComponent(new TouchPlaceholderPanel(this, IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry(), identifier));
			return true;
		}
		else if (fileComponent != null)
		{
			sourceIdentifier = sourceFile;
			initFromComponent(fileComponent);
			return true;
		}
		// unknown how to init
		return false;
	}

	protected void initFromComponent(Component comp)
	{
		// The 1x1 grid holds exactly one child, so any previous content is dropped first.
		removeAll();
		// Components marked SelfScroll are placed directly, with no PageScrollingViewer around
		// them.
		if (comp instanceof JComponent && Boolean.TRUE.equals(((JComponent)comp).getClientProperty("SelfScroll")))
		{
			// already self-scrolls, so no scrolling viewer is needed
			AbsolutePanel ljp = new AbsolutePanel();
			ljp.putClientProperty("EDITOR_ROOT", Boolean.TRUE);
			ljp.putClientProperty("ORIGINAL_COMPONENT", comp);
			ljp.add(comp, new AbsoluteLayoutManager.AbsoluteConstraints(0, 0, 0, 0, AbsoluteLayoutManager.FILL, AbsoluteLayoutManager.FILL));
			add(ljp);
		}
		else
		{
			IntelligentJXPanel jx = new IntelligentJXPanel(new BorderLayout());
			jx.setName("ScrollFixer");
			jx.add(comp, BorderLayout.CENTER);
			jx.setScrollableTracksViewportWidth(true);
			jx.setScrollableTracksViewportHeight(false); // turned on/off as needed to fix resizing
					
			PageScrollingViewer jsp = new PageScrollingViewer(jx, true, false, true);
			
			AbsolutePanel ljp = new AbsolutePanel();
			ljp.putClientProperty("EDITOR_ROOT", Boolean.TRUE);
			ljp.putClientProperty("ORIGINAL_COMPONENT", comp);
			ljp.add(jsp, new AbsoluteLayoutManager.AbsoluteConstraints(0, 0, 0, 0, AbsoluteLayoutManager.FILL, AbsoluteLayoutManager.FILL));
			add(ljp);
		}
		actualComp = comp;
		// Re-applies any stored close action to the new component. Without this, a component
		// swapped in after setCloseAction would never get the action.
		setCloseAction(closeAction);
		if(updateNeeded && actualComp != null && !(actualComp instanceof TouchPlaceholderPanel)){
			contentArea.updateEditorTabs();
		}
	}
	
	/**
	 * Gets the current tree icon for the object represented by this panel
	 * (this will typically be used to set the icon on the tab)
	 * @return - the icon to use, or null if none is available
	 */
	public Icon getIcon()
	{
		Icon icon = null;
		String primId = "";
		if(sourceIdentifier == null)
			return null;
		if(sourceIdentifier instanceof IIdentifiableObject){
			primId = ((IIdentifiableObject)sourceIdentifier).getPrimaryIdentifier();
		}else if(sourceIdentifier instanceof String){
			primId = sourceIdentifier.toString();
		}
		if (primId != null)
		{
			IdentifiableObjectRegistry reg = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
			Object obj = null;
			if (reg != null)
				obj = reg.findIdentifiableObject(primId);
			if (obj != null)
			{
				icon = TreeObjectModel.getIconFor(obj, null, 32);
				if(icon == null){
					// Reuses the icon cached on an earlier lookup only when the object is found
					// but has no tree icon. An unresolved id returns null.
					if(this.getClientProperty("panelIcon") != null && this.getClientProperty("panelIcon") instanceof Icon)
						icon = (Icon) this.getClientProperty("panelIcon");
				} else{
					putClientProperty("panelIcon", icon);
				}
			}
		}
		return icon;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.ICloseNotifier#setCloseAction(java.lang.Runnable)
	 */
	@Override
	public void setCloseAction(Runnable removeAction)
	{
		// The action is stored even when null. It is forwarded only when non-null and the
		// component is an ICloseNotifier.
		closeAction = removeAction;
		if (closeAction != null && actualComp instanceof ICloseNotifier)
			((ICloseNotifier)actualComp).setCloseAction(closeAction);
	}
	
	/**
	 * Closes the underlying editor, optionally saving a dirty grid panel back to its source file
	 * @param save - true to save changes before closing
	 */
	public void close(boolean save)
	{
		// Only a dirty GridPanel with a known source file is saved. Every other component is
		// closed without saving.
		if (save)
		{
			// try to save the UI back to its file
			if (sourceFile != null && actualComp instanceof GridPanel && ((GridPanel)actualComp).isDirty())
			{
				try {
					((GridPanel)actualComp).saveToFile(sourceFile);
				} catch (ClassCastException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// still dirty: the save failed, and the editor closes all the same
				if (((GridPanel)actualComp).isDirty())
					JOptionPane.showMessageDialog(contentArea, "The changes to " + sourceFile.getName() + " could not be saved.", "Save Failed", JOptionPane.ERROR_MESSAGE);
			}
		}
		if (actualComp instanceof IMustBeClosed)
			((IMustBeClosed)actualComp).close();
	}
	
	/**
	 * Returns the Component having the editor provided by the IEmbeddedEditorProviderSwing
	 * @return - the editor
	 */
	public Component getEditorComponent(){
		return actualComp;
	}
	
	public Image getThumbnail(){
		return thumbnail;
	}
	
	public String getThumbnailPath(){
		return thumbnailPath;
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.common.util.IMustBeClosed#close()
	 */
	@Override
	public void close()
	{
		// Closing through IMustBeClosed always attempts a save.
		close(true);
	}
	
	public Icon takeScreenShot(){
		Dimension dim = this.getSize();
		// A missing Robot or a zero-sized, unlaid-out area falls back to the last shot, the
		// thumbnail, or the placeholder. Past this check, getLocationOnScreen needs the area to be
		// showing on screen.
		if (robot == null || dim.width == 0 || dim.height == 0)
			return getScreenShot();
		Point position = getLocationOnScreen();
		Rectangle area = new Rectangle(position.x, position.y, dim.width, dim.height);
		// A width of -1 keeps the aspect ratio, so an 800x600 area gives a 400x300 image.
		screenShot = new ImageIcon(robot.createScreenCapture(area).getScaledInstance(getWidth()/2, -1, Image.SCALE_AREA_AVERAGING));
		saveThumbnail(screenShot);
		return getScreenShot(); 
	}
	
	/**
	 * The live screen shot wins over the thumbnail read from disk, which wins over the shared
	 * placeholder. A new ImageIcon is built around the thumbnail on each call.
	 */
	public Icon getScreenShot(){
		if(screenShot == null && thumbnail == null)
			return placeHolder;
		else if(screenShot == null)
			return new ImageIcon(thumbnail);
		else 
			return screenShot;
	}
	
	private void saveThumbnail(Icon img){
		// A path that was given and existed at construction is overwritten in place. The in-memory
		// thumbnail changes only if the write succeeds.
		if(thumbnailPath != null){
			BufferedImage bImg = toBufferedImage(img);
			if(writeImage(bImg, thumbnailPath)){
				thumbnail = bImg;
			}
			return;
		}
		// With no known path, the first free slot from thumb-0 to thumb-(EDITOR_LIMIT-1) is taken.
		// If thumb-0.png and thumb-1.png exist, thumb-2.png is written. When every slot exists,
		// nothing is saved and thumbnail keeps its old value.
		for(int i = 0; i< TouchContentArea.EDITOR_LIMIT; i++){
			String path = getThumbnailDirectory() + File.separator + "thumb-" + i + IMAGE_FILE_EXTENSION;
			File f = new File(path);
			if(!f.exists()){
				BufferedImage bImg = toBufferedImage(img);
				if(writeImage(bImg, path)){	
					thumbnailPath = path;
					thumbnail = bImg;
					return;
				}
			}
		}
	}
	
	private BufferedImage toBufferedImage(Icon img){
		// TYPE_INT_RGB has no alpha, so any transparent pixels are stored opaque.
		BufferedImage bImg = new BufferedImage(img.getIconWidth(), img.getIconHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = bImg.createGraphics();
		img.paintIcon(null, g, 0, 0);
		g.dispose();
		return bImg;
	}

	private boolean writeImage(BufferedImage img, String path){
		try {
			ImageIO.write(img, IMAGE_TYPE , new File(path));
		} catch (IOException e) {
			logger.warning("Thumbnail did not save");
			return false;
		}
		return true;
	}
	
	private static IFileStore getThumbnailDirectory(){
		// The directory is cached statically for all instances. A null result is not cached, so it
		// is asked for again on the next call.
		if(pathToThumbnailDirectory == null){
			pathToThumbnailDirectory = TouchContentArea.getThumbnailPath();
		}
		return pathToThumbnailDirectory;
	}
}
