package unnamed;

/**
 * A focus candidate found while scanning ahead of the caret: the node that was hit and, when that
 * node is a line fragment, the run that owns it and takes the focus.
 */
public final class NodePair {
	/**
	 * Both fields are set once in the constructor and never change.
	 */
	public final LayoutNode node;
	public final LayoutNode parent;

	/** The view argument is not kept; BrowserView passes itself. */
	public NodePair(BrowserView view, LayoutNode node, LayoutNode parent) {
		this.node = node;
		this.parent = parent;
	}
}
