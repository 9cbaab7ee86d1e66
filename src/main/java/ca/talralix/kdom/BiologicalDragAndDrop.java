package ca.talralix.kdom;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class contains the factory methods for the drag and drop
 * behaviours of the Biological Components system. All methods are
 * static and are designed to be invoked statically.<br><br>
 *
 * Components are registered as drag sources or drop targets; a drop
 * target only accepts a drag when one of its drop classes accepts the
 * object being transferred.
 */
public class BiologicalDragAndDrop
{
	public static final int ACTION_COPY		= DnDConstants.ACTION_COPY;
	public static final int ACTION_MOVE		= DnDConstants.ACTION_MOVE;
	/**
	 * Same value as DnDConstants.ACTION_LINK, as ACTION_REFERENCE is, so getDragCursor shows link
	 * cursors for either constant.
	 */
	public static final int ACTION_LINK		= 0x40000000;
	public static final int ACTION_REFERENCE	= DnDConstants.ACTION_LINK;
	public static final int ACTION_COPY_OR_MOVE	= DnDConstants.ACTION_COPY_OR_MOVE;
	public static final int ACTION_NONE		= DnDConstants.ACTION_NONE;

	/**
	 * Lookup tables used as dictionaries.
	 */
	private static final WeakHashMap DRAG_SOURCES		= new WeakHashMap();
	/**
	 * Keys are weak, so entries go once a component or source is collected. Each map holds both
	 * directions, component to partner and partner to component.
	 */
	private static final WeakHashMap DRAG_SOURCE_LISTENERS	= new WeakHashMap();
	private static final WeakHashMap DROP_TARGET_LISTENERS	= new WeakHashMap();
	private static final WeakHashMap SUSPENDED		= new WeakHashMap();

	/**
	 * Cache of the data flavors created for each class.
	 */
	private static final Map DATA_FLAVORS			= new HashMap();

	/**
	 * Keeps track of the BiologicalTransferable object we're
	 * dragging around.
	 */
	private static BiologicalTransferable CURRENT_TRANSFERABLE	= null;

	/**
	 * Mouse modifier mask; on Linux the ALT mask is used instead.
	 */
	private static int BUTTONX_MASK				= InputEvent.BUTTON3_MASK;
	static
	{
		String os = System.getProperty("os.name");
		if (os.toLowerCase().startsWith("linux")) BUTTONX_MASK = InputEvent.ALT_MASK;
	}

	/**
	 * GESTURE_LISTENER is the listener that responds when a drag
	 * gesture is recognized by the drag gesture recognizer that is
	 * initialized in this class.
	 */
	private static final DragGestureListener GESTURE_LISTENER = new DragGestureListener()
	{
		public void dragGestureRecognized(DragGestureEvent e) {
			// Suspended or removed components do not start drags.
			if (!isNotSuspended(e.getComponent()) || !DRAG_SOURCE_LISTENERS.containsKey(e.getComponent())) return;

			// Ask the component's drag source for the object to transfer.
			BiologicalTransferable transferable =
				((BiologicalDragSource)DRAG_SOURCE_LISTENERS.get(e.getComponent())).getTransferObject(e);

			if (transferable == null) return;
			// Set before startDrag because the drop listener's isDragOK reads it while the drag
			// runs. dragDropEnd clears it. A null transferable leaves it untouched and starts
			// nothing.
			CURRENT_TRANSFERABLE = transferable;

			// Get the DragSource instance for the object being dragged.
			DragSource ds = (DragSource)DRAG_SOURCES.get(e.getComponent());

			// Start the drag.
			try {
				// The drag starts with the no-drop cursor; dragEnter switches it to the drop
				// cursor.
				ds.startDrag(e, getDragCursor(e.getDragAction(),false),transferable,CORE_DRAG_LISTENER);
			} catch (InvalidDnDOperationException ex) {
				// no drag started, so no drag end will reset the transferable
				CURRENT_TRANSFERABLE = null;
				// Returning here also skips notifyDropTargets, so no target is told a drop is
				// available for a drag that never began.
				return;
			}
			// Runs only after startDrag succeeds. dragDropEnd later signals every target
			// unavailable, pairing with these calls.
			notifyDropTargets(transferable);
		}
	};

	/**
	 * CORE_DRAG_LISTENER is the basic drag listener which handles cursor drawing
	 * and forwards the events to the component's drag source.
	 */
	private static final DragSourceListener CORE_DRAG_LISTENER = new DragSourceListener() {
		public void dragEnter(DragSourceDragEvent e) {
			DragSourceContext context=e.getDragSourceContext();
			int action = e.getDropAction();
			context.setCursor(getDragCursor(action,true));

			// Forward to the component's drag source.
			BiologicalDragSource ds = (BiologicalDragSource)DRAG_SOURCE_LISTENERS.get(context.getComponent());
			ds.dragEnter(e);
		}

		public void dragOver(DragSourceDragEvent e) {
			BiologicalDragSource ds = (BiologicalDragSource)
				DRAG_SOURCE_LISTENERS.get(e.getDragSourceContext().getComponent());
			ds.dragOver(e);
		}

		public void dropActionChanged(DragSourceDragEvent e) {
			BiologicalDragSource ds = (BiologicalDragSource)
				DRAG_SOURCE_LISTENERS.get(e.getDragSourceContext().getComponent());
			ds.dropActionChanged(e);
		}

		public void dragExit(DragSourceEvent e) {
			DragSourceContext context=e.getDragSourceContext();
			// Uses the source's actions, not the current drop action, and resets to the no-drop
			// cursor.
			int action = context.getSourceActions();
			context.setCursor(getDragCursor(action,false));

			BiologicalDragSource ds = (BiologicalDragSource)DRAG_SOURCE_LISTENERS.get(context.getComponent());
			ds.dragExit(e);
		}

		public void dragDropEnd(DragSourceDropEvent e) {
			// Cleared first, so any later drop-listener callback finds no current drag and
			// rejects.
			CURRENT_TRANSFERABLE=null;

			BiologicalDragSource ds = (BiologicalDragSource)
				DRAG_SOURCE_LISTENERS.get(e.getDragSourceContext().getComponent());
			ds.dragDropEnd(e);

			// The values include the Component half of each pair, so non-targets are skipped.
			// Every target is signalled, even those never told a drop was available.
			for (Iterator iter=DROP_TARGET_LISTENERS.values().iterator(); iter.hasNext();) {
				Object obj = iter.next();
				if (!(obj instanceof BiologicalDropTarget)) continue;
				((BiologicalDropTarget)obj).signalDropUnavailable();
			}
		}
	};

	/**
	 * CORE_DROP_LISTENER is the basic drop listener which only allows a drop
	 * when one of the target's drop classes accepts the dragged object.
	 */
	private static final DropTargetListener CORE_DROP_LISTENER = new DropTargetListener() {
		// Drags not begun through GESTURE_LISTENER leave CURRENT_TRANSFERABLE null and are always
		// refused. The first drop class that accepts the data is enough.
		private boolean isDragOK(BiologicalDropTarget target) {
			if (CURRENT_TRANSFERABLE == null) return false;  // not dragged from a registered component
			BiologicalDropClass[] valid_classes = target.getValidDropClasses();
			for (int i=0; i<valid_classes.length; i++) {
				if (valid_classes[i].isValid(CURRENT_TRANSFERABLE.getTransferData())) return true;
			}
			return false;
		}

		public void dragEnter(DropTargetDragEvent e) {
			BiologicalDropTarget target = (BiologicalDropTarget)
				DROP_TARGET_LISTENERS.get(e.getDropTargetContext().getComponent());

			// The source and target must share an action. For example, a COPY-only source (1) and
			// a MOVE-only target (2) give 1 & 2 = 0, so the drag is rejected.
			if ((e.getSourceActions() & target.getValidDropActions()) == 0) {
				e.rejectDrag();
				return;
			}

			if (isDragOK(target)) {
				// Accepts with the target's whole action set, not just the shared actions.
				e.acceptDrag(target.getValidDropActions());
				target.dragEnter(e);
			}
			else e.rejectDrag();
		}

		public void dragOver(DropTargetDragEvent e) {
			BiologicalDropTarget target = (BiologicalDropTarget)
				DROP_TARGET_LISTENERS.get(e.getDropTargetContext().getComponent());

			if ((e.getSourceActions() & target.getValidDropActions()) == 0) {
				e.rejectDrag();
				return;
			}

			if (isDragOK(target)) {
				e.acceptDrag(target.getValidDropActions());
				target.dragOver(e);
			}
			else e.rejectDrag();
		}

		public void dropActionChanged(DropTargetDragEvent e) {
			BiologicalDropTarget target = (BiologicalDropTarget)
				DROP_TARGET_LISTENERS.get(e.getDropTargetContext().getComponent());
			if ((e.getSourceActions() & target.getValidDropActions()) == 0) {
				e.rejectDrag();
				return;
			}
			if (isDragOK(target)) {
				e.acceptDrag(target.getValidDropActions());
				target.dropActionChanged(e);
			}
			else e.rejectDrag();
		}

		// Forwarded with no checks, so a target gets dragExit even after rejecting dragEnter.
		public void dragExit(DropTargetEvent e) {
			BiologicalDropTarget target = (BiologicalDropTarget)
				DROP_TARGET_LISTENERS.get(e.getDropTargetContext().getComponent());
			target.dragExit(e);
		}

		public void drop(DropTargetDropEvent e) {
			BiologicalDropTarget target = (BiologicalDropTarget)
				DROP_TARGET_LISTENERS.get(e.getDropTargetContext().getComponent());

			// Unlike dragEnter, no action check is made here; only the drop classes decide.
			if (isDragOK(target)) {
				e.acceptDrop(target.getValidDropActions());
				target.drop(e);
				e.dropComplete(true);
			}
			else  {
				e.rejectDrop();
			}
		}
	};

	/**
	 * Returns the (cached) DataFlavor for a given java.lang.Class.
	 */
	public static final DataFlavor getDataFlavor(Class c)
	{
		// Cached per Class and never evicted. DATA_FLAVORS must exist before any static field
		// calls this, which holds because FLAVOR_ALL_DATA is declared after it.
		DataFlavor flavor = (DataFlavor)DATA_FLAVORS.get(c);
		if (flavor == null) {
			try {
				// e.g. BiologicalData gives "application/x-java-jvm-local-objectref;
				// class=ca.talralix.kdom.BiologicalData", resolved with the brain class loader.
				flavor = new BiologicalDataFlavor(
					DataFlavor.javaJVMLocalObjectMimeType + "; class=" + c.getName(),
					"** INTERNAL OBJECT **",
					BiologicalBrain.getBrainClassLoader());
			}
			catch(ClassNotFoundException ex)
			{
				// Wrapped unchecked so callers, including static initialisers, need not declare
				// it.
				throw new RuntimeException(ex);
			}
			DATA_FLAVORS.put(c,flavor);
		}
		return flavor;
	}

	/**
	 * Uses the runtime class, not the declared type.
	 */
	public static final DataFlavor getDataFlavor(Serializable object) {
		return getDataFlavor(object.getClass());
	}

	/**
	 * We need to notify the DropTargets of the drag event. That is to say
	 * that we provide a means for the dropclasses to become aware that
	 * a drop operation is currently being performed.
	 */
	private static void notifyDropTargets(BiologicalTransferable t)
	{
		// The values include Components, which are skipped. Each target is signalled at most once,
		// for its first matching drop class.
		for (Iterator iter=DROP_TARGET_LISTENERS.values().iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (!(object instanceof BiologicalDropTarget)) continue;
			BiologicalDropClass[] valid_classes = ((BiologicalDropTarget)object).getValidDropClasses();
			for (int i=0; i<valid_classes.length; i++) {
				if (valid_classes[i].isValid(t.getTransferData())) {
					((BiologicalDropTarget)object).signalDropAvailable(valid_classes[i]);
					break;
				}
			}
		}
	}

	/**
	 * Initialization function for adding drop components.
	 */
	public static boolean makeComponentDropTarget(Component c, BiologicalDropTarget target)
	{
		// The reverse entry lets removeComponentDropTarget clear both halves from the component
		// alone.
		DROP_TARGET_LISTENERS.put(c,target);
		DROP_TARGET_LISTENERS.put(target,c);
		// The DropTarget attaches itself to c; always returns true.
		new DropTarget(c,target.getValidDropActions(),CORE_DROP_LISTENER,true);
		return true;
	}

	/**
	 * Initialization function for adding drag components.
	 * Simply specify the dragsource and this source will be handled in the
	 * drag and drop event handling cycle.
	 */
	public static boolean makeComponentDraggable(Component c, BiologicalDragSource source)
	{
		return makeComponentDraggable(c, source, BiologicalDragAndDrop.ACTION_COPY_OR_MOVE);
	}

	/**
	 * Initialization function for adding drag components.
	 * Simply specify the dragsource and this source will be handled in the
	 * drag and drop event handling cycle.
	 *
	 * The object to transfer is provided by the BiologicalDragSource;
	 * when it returns null, nothing is dragged.
	 * @param c Component that is draggable.
	 * @param source BiologicalDragSource that informs the listener
	 */
	public static boolean makeComponentDraggable(Component c, BiologicalDragSource source, int actions)
	{
		DRAG_SOURCE_LISTENERS.put(c, source);
		DRAG_SOURCE_LISTENERS.put(source,c);

		// All draggable components share the one default DragSource.
		DragSource drag_source = DragSource.getDefaultDragSource();

		DRAG_SOURCES.put(c,drag_source);
		DRAG_SOURCES.put(source,drag_source);

		// The recognizer stays on c for good. Later removal or suspension works only because
		// GESTURE_LISTENER checks the maps on every gesture.
		Toolkit.getDefaultToolkit().createDragGestureRecognizer(
			MouseDragGestureRecognizer.class, drag_source, c,
			actions,
			GESTURE_LISTENER);
		return true;
	}

	/**
	 * Blocks new gestures only; registration is kept. Repeating the call is harmless.
	 */
	public static boolean suspendDraggableComponent(Component c)
	{
		SUSPENDED.put(c,c);
		return true;
	}

	public static boolean resumeDraggableComponent(Component c)
	{
		SUSPENDED.remove(c);
		return true;
	}

	/**
	 * Terminates acceptance of a drop.
	 */
	public static boolean removeComponentDropTarget(Component c)
	{
		// Detached first, so c receives no more drop events. Returns false only when neither map
		// entry existed.
		c.setDropTarget(null);
		Object o = DROP_TARGET_LISTENERS.remove(c);
		boolean result1 = o != null;
		boolean result2 = DROP_TARGET_LISTENERS.remove(o) != null;
		if (!result1 && !result2) return false;
		return true;
	}

	/**
	 * Terminates acceptance of a drag.
	 */
	public static boolean removeComponentDraggable(Component c)
	{
		// The gesture recognizer and DRAG_SOURCES entries remain; gestures on c are ignored once
		// the listener entry is gone.
		Object o = DRAG_SOURCE_LISTENERS.remove(c);
		boolean result1 = o != null;
		boolean result2 = DRAG_SOURCE_LISTENERS.remove(o) != null;
		if (!result1 && !result2) return false;
		return true;
	}

	/**
	 * Returns true when the component is NOT suspended.
	 */
	private final static boolean isNotSuspended(Component c)
	{
		return SUSPENDED.containsKey(c) == false;
	}

	/**
	 * Unlisted actions fall through to copy cursors; for example, ACTION_COPY_OR_MOVE (3) gets
	 * DefaultCopyDrop or DefaultCopyNoDrop.
	 */
	private static Cursor getDragCursor(int action,boolean drop)
	{
		switch(action)
		{
			case BiologicalDragAndDrop.ACTION_COPY:
				if (drop) return DragSource.DefaultCopyDrop;
				else return DragSource.DefaultCopyNoDrop;
			case BiologicalDragAndDrop.ACTION_MOVE:
				if (drop) return DragSource.DefaultMoveDrop;
				else return DragSource.DefaultMoveNoDrop;
			case BiologicalDragAndDrop.ACTION_LINK:
				if (drop) return DragSource.DefaultLinkDrop;
				else return DragSource.DefaultLinkNoDrop;
		}
		if (drop) return DragSource.DefaultCopyDrop;
		else
		return DragSource.DefaultCopyNoDrop;
	}

	/**
	 * This class is basically a holder for BiologicalData objects, and
	 * implements the Transferable interface for them.
	 *
	 * @see Transferable
	 */
	public static class BiologicalTransferable implements Transferable
	{
		private Object __transfer_data = null;

		public BiologicalTransferable(Serializable object)
		{
			__transfer_data = object;
		}

		public Class getDataClass() {
			return __transfer_data.getClass();
		}

		public Object getTransferData() {
			return __transfer_data;
		}

		public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
		{
			// When a BiologicalDataSet is requested, a single BiologicalData
			// is wrapped in a set.
			if (flavor.equals(
			 BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class))
			   )
			{
				if (__transfer_data instanceof BiologicalData) {
					return new BiologicalDataSet(
						new BiologicalData[]
						{(BiologicalData)__transfer_data},false
					);
				}
				else if (__transfer_data instanceof BiologicalDataSet) return __transfer_data;
				throw new UnsupportedFlavorException(flavor);
			}
			if (isDataFlavorSupported(flavor)) return __transfer_data;
			throw new UnsupportedFlavorException(flavor);
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			// Advertises only the runtime class's flavor, though isDataFlavorSupported also
			// accepts supertypes and set element types.
			return new DataFlavor[] { getDataFlavor(__transfer_data.getClass()) };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			// Accepts when the flavor's class is a supertype of the data. For a set, it also
			// accepts when the class is a supertype of the set's element class.
			Class c = flavor.getRepresentationClass();

			if (c.isAssignableFrom(__transfer_data.getClass())) return true;
			if (	__transfer_data instanceof BiologicalDataSet
			 &&	c.isAssignableFrom(((BiologicalDataSet)__transfer_data).getDataClass())
			)
				return true;
			return false;
		}
	}

	/**
	 * This object defines an object is a valid drag source.
	 */
	public static interface BiologicalDragSource extends DragSourceListener
	{
		public void dragEnter(DragSourceDragEvent e);
		public void dragOver(DragSourceDragEvent e);
		public void dropActionChanged(DragSourceDragEvent e);
		public void dragExit(DragSourceEvent e);
		public void dragDropEnd(DragSourceDropEvent e);

		public int getValidDragActions();

		public BiologicalTransferable getTransferObject(DragGestureEvent e);
	}

	/**
	 * This object defines an object is a valid drop target. Every object
	 * which can be dropped might not be able to accept every drag source.
	 */
	public static interface BiologicalDropTarget extends DropTargetListener
	{
		public void dragEnter(DropTargetDragEvent e);
		public void dragOver(DropTargetDragEvent e);
		public void dropActionChanged(DropTargetDragEvent e);
		public void dragExit(DropTargetEvent e);
		public void drop(DropTargetDropEvent e);

		public void signalDropAvailable(BiologicalDropClass dropClass);
		public void signalDropUnavailable();

		public BiologicalDropClass[] getValidDropClasses();
		public int getValidDropActions();
	}

	/**
	 * Basic class for describing a DropTarget's acceptable class.
	 * Subclasses decide which dropped objects are valid.
	 */
	public abstract static class BiologicalDropClass
	{
		public abstract Class getDropClass();
		public abstract boolean isValid(Object o);
		public BiologicalDropClass() { }
	}

	/**
	 * Basic BiologicalDropClass for representing a particular class
	 * for a drop target. Objects of that class or its subclasses are valid.
	 */
	public static class GenericDropClass extends BiologicalDropClass
	{
		private Class __class;

		public GenericDropClass(Class c) {
			__class = c;
		}

		public Class getDropClass() { return __class; }

		public boolean isValid(Object o) {
			return (__class.isAssignableFrom(o.getClass()));
		}
	}

	/**
	 * Drop classes that are BiologicalData classes.
	 */
	public static class BiologicalDataDropClass extends BiologicalDropClass
	{
		private Class __class;

		public BiologicalDataDropClass(Class c)
		{
			if (!BiologicalData.class.isAssignableFrom(c))
			{
				throw new IllegalArgumentException
					("Specified classes must be BiologicalData or subclasses.");
			}
			__class = c;
		}

		public Class getDropClass() { return __class; }
		public boolean isValid(Object o)
		{
			return (__class.isAssignableFrom(o.getClass()));
		}
	}

	/**
	 * Drop classes that are BiologicalDataSets classes.
	 */
	public static class BiologicalDataSetDropClass extends BiologicalDropClass
	{
		private Class __class;

		public BiologicalDataSetDropClass(Class c)
		{
			if (!BiologicalData.class.isAssignableFrom(c))
			{
				throw new IllegalArgumentException
					("Specified classes must be BiologicalData or subclasses.");
			}
			__class = c;
		}

		public BiologicalDataSetDropClass(BiologicalDataSet set)
		{
			this(set.getDataClass());
		}

		public Class getDropClass() { return __class; }
		public boolean isValid(Object o)
		{
			// Matches on the set's element class, never on single BiologicalData objects.
			if (!(o instanceof BiologicalDataSet)) return false;
			return (__class.isAssignableFrom(((BiologicalDataSet)o).getDataClass()));
		}
	}

	/**
	 * Data flavor for any BiologicalData.
	 */
	public static final DataFlavor FLAVOR_ALL_DATA	= getDataFlavor(BiologicalData.class);
}
