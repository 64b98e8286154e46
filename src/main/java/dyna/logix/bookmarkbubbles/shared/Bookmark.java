/*
 * Plain data holder for one bookmark: link, size, ordering, placement and group, held in public
 * fields with matching getters and setters.
 */
package dyna.logix.bookmarkbubbles.shared;

public class Bookmark {
	public long id;
	public String link = "";
	public int size;
	public int order;
	public int position;
	public int groupId;
	// Empty constructor
	public Bookmark() {
	}

	public long getId() {
		return id;
	}

	public String getLink() {
		return link;
	}

	public int getOrder() {
		return order;
	}

	public int getSize() {
		return size;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Gives false for a null link instead of throwing, and true only for links starting with the
	 * clock: prefix.
	 */
	public boolean isClock() {
		return link != null &&
				link.startsWith("clock:");
	}

	/**
	 * Integer.MAX_VALUE in order marks the last entry; every other value, negatives included, does
	 * not.
	 */
	public boolean isLast() {
		return order == Integer.MAX_VALUE;
	}

	// constructor
	public Bookmark(String link, int size, int order, int position) {
		this.link = link;
		this.size = size;
		this.order = order;
		this.position = position;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	// The widget (or folder) id is kept in position.
	public int getWidget() {
		return position;
	}

	/**
	 * Overwrites position, so a bookmark holds either a position or a widget id, never both.
	 */
	public void setWidget(int widget) {
		this.position = widget;
	}

	@Override
	public String toString() {
		// position and groupId are left out of this text.
		return "Bookmark [id=" + id + ", link=" + link + ", size=" + size
				+ ", order=" + order + "]";
	}
}
