/*
 * A tabbed AWT panel that draws its own rounded tab headers above a CardLayout. add registers each
 * component under its interned title both in the CardLayout and in titles, and tabCount follows
 * titles. showTab switches the visible card and the selected index. setTabFont precomputes the arc
 * polygons for the tab edges, and layoutTabs turns title widths into tab positions and allocates
 * the offscreen image. paint draws the strip into that image, scrolled so the selected tab stays
 * visible and tabs pushed off an edge collapse into stacked arcs. doLayout calls layoutTabs, which
 * creates the offscreen image paint needs.
 */
package solmetia;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import ui.FontTable;

public class TabPanel extends Panel {
	public int padding;
	Font font;
	FontMetrics fontMetrics;
	int tabCount;
	Vector titles;
	/**
	 * tabStarts holds tabCount + 1 entries; the last one is the x where the strip ends.
	 */
	int tabStarts[];
	int tabWidths[];
	int selected;
	/**
	 * Horizontal scroll of the strip in pixels; tab positions minus scrollX give screen x.
	 */
	int scrollX;
	int tabHeight;
	int arcPointCount;
	/**
	 * Row 0 holds x and row 1 holds y for each of arcPointCount polygon points.
	 */
	int leftArcPoints[][];
	int rightArcPoints[][];
	Image offscreen;

	public TabPanel() {
		padding = 2;
		tabCount = 0;
		// Initial capacity 10, growing by 10.
		titles = new Vector(10, 10);// ~ArrayList
		selected = 0;
		scrollX = 0;
		arcPointCount = 12;
		leftArcPoints = new int[2][arcPointCount];
		rightArcPoints = new int[2][arcPointCount];
		offscreen = null;

		setLayout(new CardLayout());// 布局方式
		setTabFont(FontTable.getFont(Font.ITALIC));// 设置字体
		addMouseListener(new MouseAdapter() {
			
			// A press on a tab header selects that tab; presses elsewhere return -1 and change
			// nothing.
			public void mousePressed(MouseEvent e) {
				int i = tabAt(e.getX(), e.getY());
				if (i != -1)
					showTab(i, false);
			}
		});
	}

	/**
	 * Works because add appends components and titles in the same order, so component index equals
	 * tab index.
	 */
	int indexOfComponent(Component component) {
		for (int i = 0; i < tabCount; i++) {
			if (getComponent(i) == component)
				return i;
		}

		return -1;
	}

	public Component add(String title, Component c) {
		// The same string names both the card and the tab. A title that is already present still
		// adds the component to the container but creates no new tab.
		title = title.intern();// 如果字符串的常量池中存在与此String对象相同的值，则返回常量池中该字符串的引用。
		super.add(title, c);// 添加到容器
		
		// **添加到相应的集合
		if (!titles.contains(title)) {
			titles.addElement(title);
			tabCount++;
			if (isShowing()) {//可以显示
				layoutTabs();
				repaint();
			}
		}
		return c;
	}

	public void remove(Component c) {
		int i = indexOfComponent(c);
		super.remove(c);
		titles.removeElementAt(i);
		tabCount--;
		// Removing a tab before the selected one shifts the selection down by one to keep the same
		// tab shown; removing the selected tab forces the card at selected % tabCount to show.
		if (i < selected)
			showTab(selected - 1, true);
		else if (i == selected && tabCount > 0)
			showTab(selected % tabCount, true);
		if (isShowing()) {
			layoutTabs();
			repaint();
		}
	}

	public void removeByTitle(String title) {
		int i = titles.indexOf(title.intern());
		if (i != -1)
			remove(getComponent(i));
	}

	public void removeAll() {
		super.removeAll();
		titles.removeAllElements();
		tabCount = 0;
		selected = 0;
		repaint();
	}

	/**
	 * force re-shows even the current index, which remove needs. Otherwise
	 * already-selected or out-of-range indices are ignored, so unknown titles or components (-1)
	 * do nothing.
	 */
	void showTab(int i, boolean force) {
		// && binds tighter than ||, so force skips both the range check and the already-selected
		// check.
		if (force || i != selected && i >= 0 && i < tabCount) {
			if (tabCount > 0)
				selected = i % tabCount;
			((CardLayout) getLayout()).show(this, (String) titles.elementAt(i));
			repaint();
		} else {
			return;
		}
	}

	public void showFirst() {
		showTab(0, false);
	}

	public void showLast() {
		showTab(tabCount - 1, false);
	}

	public void showNext() {
		// Wraps around, for example from 3 to 0 with four tabs; it needs at least one tab, because
		// % by zero throws.
		showTab((selected + 1) % tabCount, false);
	}

	public void showPrevious() {
		// Adding tabCount keeps the operand non-negative: with selected 0 and four tabs, the
		// result is 3.
		showTab((selected - 1 + tabCount) % tabCount, false);
	}

	public void showByTitle(String title) {
		showTab(titles.indexOf(title.intern()), false);
	}

	public void showComponent(Component component) {
		showTab(indexOfComponent(component), false);
	}

	int tabAt(int x, int y) {
		// Only clicks within the header band count. x is moved into strip coordinates by scrollX
		// and matched against the half-open range [tabStarts[i], tabStarts[i+1]).
		if (y <= tabHeight) {
			int pos = x + scrollX;
			for (int i = 0; i < tabCount; i++) {
				if (tabStarts[i] <= pos && pos < tabStarts[i + 1]) {
					return i;
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	public Insets getInsets() {
		// The top inset reserves the tab strip so the cards lay out below it.
		return new Insets(tabHeight + padding, padding, padding, padding);
	}

	public void setTabFont(Font font) {
		this.font = font;
		fontMetrics = getFontMetrics(font);
		// The radius is half the font height rounded up: a height of 15 gives radius 8 and
		// tabHeight 16.
		int tabRadius = (fontMetrics.getHeight() + 1) / 2;
		tabHeight = 2 * tabRadius;
		// With 12 points, arcSteps is 5. Points 0 to 5 run from (0, 2r) to (r, r) and points 5 to
		// 10 from (r, r) to (2r, 0), forming an S-shaped edge. Point 11 at (2r, 2r) closes the
		// polygon.
		int arcSteps = (arcPointCount - 2) / 2;
		for (int i = 0; i <= arcSteps; i++) {
			double angle = (Math.PI * i) / 2D / arcSteps;
			int x = (int) (tabRadius * Math.cos(angle));
			int y = (int) (tabRadius * Math.sin(angle));
			leftArcPoints[0][i] = y;
			leftArcPoints[1][i] = tabRadius + x;
			leftArcPoints[0][i + arcSteps] = tabHeight - x;
			leftArcPoints[1][i + arcSteps] = tabRadius - y;
		}

		leftArcPoints[0][2 * arcSteps + 1] = tabHeight;
		leftArcPoints[1][2 * arcSteps + 1] = tabHeight;
		for (int j = 0; j < arcPointCount; j++) {
			// The right edge mirrors the left one in x, so it is drawn leftward from its anchor.
			rightArcPoints[0][j] = -leftArcPoints[0][j];
			rightArcPoints[1][j] = leftArcPoints[1][j];
		}

	}

	void layoutTabs() {
		// Arrays are reallocated only when too short, so they keep their capacity after a removal.
		if (tabStarts == null || tabStarts.length <= tabCount) {
			tabWidths = new int[tabCount + 1];
			tabStarts = new int[tabCount + 1];
		}
		// The first tab starts one radius in, so its left arc, drawn from x minus the radius,
		// begins at 0.
		int tabStartX = tabHeight / 2;
		for (int i = 0; i < tabCount; i++) {
			tabStarts[i] = tabStartX;
			// The text width plus tabHeight leaves one radius for each curved end.
			tabWidths[i] = tabHeight + fontMetrics.stringWidth((String) titles.elementAt(i));
			tabStartX += tabWidths[i];
		}

		tabStarts[tabCount] = tabStartX;
		int panelWidth = getSize().width;
		// A new image is created only when the panel or the tab height has grown beyond the
		// current one.
		if (offscreen == null || offscreen.getHeight(this) < tabHeight || offscreen.getWidth(this) < panelWidth)
			offscreen = createImage(panelWidth, tabHeight);
	}

	public void doLayout() {
		super.doLayout();
		layoutTabs();
	}

	/**
	 * Fills the polygon in the background colour, then outlines only segments 0 to 9 (the curve),
	 * not the edges back to the closing corner; the translate is undone afterwards.
	 */
	void fillArc(Graphics g, int x, int points[][]) {
		g.translate(x, 0);
		g.setColor(getBackground());
		g.fillPolygon(points[0], points[1], arcPointCount);
		g.setColor(getForeground());
		for (int i = 0; i < arcPointCount - 2; i++) {
			g.drawLine(points[0][i], points[1][i], points[0][i + 1], points[1][i + 1]);
		}

		g.translate(-x, 0);
	}

	/**
	 * x is the tab start. The arcs span one radius on either side of each end, the rectangle
	 * covers the space between them, and the title's baseline sits one descent above the bottom.
	 */
	void drawTab(Graphics g, int x, int i) {
		int tabRadius = tabHeight / 2;
		int tabWidth = tabWidths[i];
		fillArc(g, x - tabRadius, leftArcPoints);
		fillArc(g, x + tabWidth + tabRadius, rightArcPoints);
		g.setColor(getBackground());
		g.fillRect(x + tabRadius, 0, tabWidth - tabHeight, tabHeight);
		g.setColor(getForeground());
		g.drawLine(x + tabRadius, 0, (x + tabWidth) - tabRadius, 0);
		g.setFont(font);
		g.drawString((String) titles.elementAt(i), x + tabRadius, tabHeight - fontMetrics.getDescent());
	}

	/**
	 * Overriding update skips AWT's default background clear, since paint covers the area from the
	 * offscreen image.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Requires offscreen, which layoutTabs creates. width is the panel width minus one.
	 */
	public void paint(Graphics g) {
		Graphics offscreenGraphics = offscreen.getGraphics();
		int width = getSize().width - 1;
		int height = getSize().height - 1;
		int tabRadius = tabHeight / 2;
		int stackedArcWidth = 4;
		int maxStackedArcs = 3;
		offscreenGraphics.setColor(getBackground());
		offscreenGraphics.fillRect(0, 0, width + 1, tabHeight);
		offscreenGraphics.setColor(getForeground());
		if (tabCount == 0) {
			offscreenGraphics.drawLine(0, tabHeight - 1, width, tabHeight - 1);
		} else {
			// scrollMax and scrollMin bound the scrollX values that keep the selected tab fully in
			// view with room for up to three 4 px stacked arcs on each side. When scrollX is
			// outside them it jumps to their midpoint, capped so the strip end is not scrolled
			// past and floored at 0.
			int scrollMax = tabStarts[selected] - tabRadius
					- Math.min(maxStackedArcs, selected) * stackedArcWidth;
			int scrollMin = (tabStarts[selected + 1] - width) + tabRadius
					+ Math.min(tabCount - selected, maxStackedArcs) * stackedArcWidth;
			if (scrollX < scrollMin || scrollX > scrollMax)
				scrollX = Math.max(0, Math.min((scrollMin + scrollMax) / 2, (tabStarts[tabCount] + tabRadius) - width));
			int leftIndex = 0;
			int x;
			// Tabs left of the selected one whose start falls within a radius of the left edge
			// collapse: up to three earlier tabs become 4 px arcs, and the tab just before
			// leftIndex is drawn right after them.
			for (; leftIndex < selected && tabStarts[leftIndex] <= scrollX + tabRadius; leftIndex++)
				if (leftIndex > 0) {
					x = 0;
					for (int i = Math.max(0, leftIndex - maxStackedArcs); i < leftIndex - 1; i++) {
						fillArc(offscreenGraphics, x, leftArcPoints);
						x += stackedArcWidth;
					}

					drawTab(offscreenGraphics, x + tabRadius, leftIndex - 1);
				}

			// Tabs from leftIndex up to the selected one are drawn at their scrolled positions.
			for (int i = leftIndex; i < selected; i++)
				drawTab(offscreenGraphics, tabStarts[i] - scrollX, i);

			int rightIndex;
			// Mirrors the left side for tabs whose end falls within a radius of the right edge,
			// stacking arcs leftward from width.
			for (rightIndex = tabCount - 1; rightIndex > selected
					&& tabStarts[rightIndex + 1] >= (scrollX + width) - tabRadius; rightIndex--)
				if (rightIndex < tabCount - 1) {
					x = width;
					for (int j = Math.min(tabCount - 1, rightIndex + maxStackedArcs); j > rightIndex + 1; j--) {
						fillArc(offscreenGraphics, x, rightArcPoints);
						x -= stackedArcWidth;
					}

					drawTab(offscreenGraphics, (x - tabRadius) - tabWidths[rightIndex + 1], rightIndex + 1);
				}

			for (int j = rightIndex; j > selected; j--)
				drawTab(offscreenGraphics, tabStarts[j] - scrollX, j);

			// Erases the baseline under the selected tab, which is drawn last over its neighbours,
			// so it looks joined to the card area.
			offscreenGraphics.clearRect(((tabStarts[selected] - tabRadius) - scrollX) + 2, tabHeight - 1,
					tabWidths[selected] + tabHeight - 1, 1);
			drawTab(offscreenGraphics, tabStarts[selected] - scrollX, selected);

			// The baseline resumes on both sides of the selected tab.
			offscreenGraphics.drawLine(0, tabHeight - 1, (tabStarts[selected] - tabRadius) - scrollX + 1,
					tabHeight - 1);

			offscreenGraphics.drawLine(((tabStarts[selected + 1] + tabRadius) - scrollX) - 1, tabHeight - 1, width,
					tabHeight - 1);
		}
		g.drawImage(offscreen, 0, 0, this);
		// The right, bottom and left borders enclose the card area below the strip.
		g.drawLine(width, tabHeight, width, height);
		g.drawLine(width, height, 0, height);
		g.drawLine(0, height, 0, tabHeight);
	}

}
