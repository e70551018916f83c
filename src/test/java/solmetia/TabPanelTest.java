/*
 * Tests TabPanel's card switching and its scrolled tab strip by calling its package fields
 * directly. The first test selects cards by title, by mouse presses on the strip and through
 * removal, checking the selected index and which card is visible. The second test records where
 * each tab is drawn on a narrow strip and checks that none is clipped. tabStarts holds one more
 * entry than there are tabs, so entry i+1 is where tab i ends.
 */
package solmetia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.*;

import org.junit.jupiter.api.Test;

class TabPanelTest {

	/**
	 * dispatchEvent delivers the press at once, so the assertions that follow see its effect.
	 */
	static void click(TabPanel p, int x, int y) {
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
	}

	@Test
	void tabsSelectByTitleClickAndRemoval() {
		TabPanel p = new TabPanel();
		Panel one = new Panel(), two = new Panel(), three = new Panel();
		p.add("One", one);
		p.add("Two", two);
		p.add("Three", three);
		p.setSize(400, 200);
		p.doLayout();
		p.showByTitle("Three");
		assertEquals(2, p.selected);
		assertTrue(three.isVisible());
		assertFalse(one.isVisible());
		click(p, p.tabStarts[1] + 2, p.tabHeight / 2);
		assertEquals(1, p.selected);
		assertTrue(two.isVisible());
		// below the strip, or past the last tab: ignored
		click(p, p.tabStarts[0] + 2, p.tabHeight + 5);
		// tabStarts[3] is the right end of the third and last tab, so this press falls past every
		// tab.
		click(p, p.tabStarts[3] + 2, 1);
		assertEquals(1, p.selected);
		// removing a tab before the selection keeps the same card shown
		p.remove(one);
		// Removing index 0 shifts "Two" from index 1 down to 0.
		assertEquals(0, p.selected);
		assertTrue(two.isVisible());
		// removing the selected last tab wraps to the first
		p.showByTitle("Three");
		p.remove(three);
		assertEquals(0, p.selected);
		assertTrue(two.isVisible());
	}

	@Test
	void scrolledStripDrawsEveryTabInViewAndStacksTheRest() {
		Map<Integer, Integer> drawn = new HashMap<>();
		TabPanel p = new TabPanel() {
			// Without this, createImage on a panel that is never shown gives paint no off-screen
			// image to draw into.
			public Image createImage(int w, int h) {
				return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			}

			void drawTab(Graphics g, int x, int i) {
				drawn.put(i, x);
				super.drawTab(g, x, i);
			}
		};
		for (String t : "Alpha Bravo Charlie Delta Echo Foxtrot Golf Hotel India Juliet".split(" "))
			p.add(t, new Panel());
		p.setSize(250, 60);
		p.doLayout();
		p.showTab(5, false);
		p.paint(new BufferedImage(250, 60, BufferedImage.TYPE_INT_RGB).getGraphics());
		// Each tab's drawn shape reaches r beyond its start and end, and view is the last pixel
		// column of the 250-wide strip.
		int r = p.tabHeight / 2, view = 249;
		for (int i = 0; i < 10; i++) {
			int left = p.tabStarts[i] - r - p.scrollX, right = p.tabStarts[i + 1] + r - p.scrollX;
			if (left >= 0 && right <= view) assertTrue(drawn.containsKey(i), "tab " + i + " in view");
			// tabs past either edge are drawn stacked beside it, never cut off
			if (drawn.containsKey(i)) {
				assertTrue(drawn.get(i) - r >= 0, "tab " + i + " cut at the left");
				assertTrue(drawn.get(i) + p.tabWidths[i] + r <= view, "tab " + i + " cut at the right");
			}
		}
	}
}
