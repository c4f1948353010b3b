/*
 * Loads every item and NPC definition the cache holds into fixed arrays, then shows them in a
 * two-tab Swing window whose lists can be narrowed by typing. main runs first on the launching
 * thread: it preloads container data, scans ids, sizes the two static list models to the highest
 * loaded id plus one, frees the store's memory and only then schedules the frame on the event
 * thread. The constructor and its filter listeners read the same static arrays and models that
 * main filled, so the frame must not be built before main finishes scanning.
 */
package com;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.bartpelle.dawnguard.DataStore;
import nl.bartpelle.dawnguard.tools.ItemDefinition;

public class DefinitionList extends JFrame {
	private static final long serialVersionUID = -1799567686109870502L;
	private JList<String> itemList = new JList<>();
	private JList<String> npcList = new JList<>();
	/**
	 * Static so main can size these models before any frame exists; the constructor then attaches
	 * these same instances to the two lists.
	 */
	private static DefaultListModel<String> itemListModel = new DefaultListModel<String>();
	private static DefaultListModel<String> npcListModel = new DefaultListModel<String>();
	private JTextField itemFilter = new JTextField();
	private JTextField npcFilter = new JTextField();
	private static DataStore dataStore;
	/**
	 * Indexed by id; the array length caps the scanned ids at 0 to 39,999, and ids that did not
	 * load stay null.
	 */
	private static ItemDefinition[] items = new ItemDefinition[40_000];
	private static NPCDefinition[] npcs = new NPCDefinition[40_000];
	/**
	 * Highest id that loaded, used as the inclusive upper bound of every fill and filter loop;
	 * stays 0 if nothing loaded.
	 */
	private static int lastItem;
	private static int lastNPC;
	
	public static void main(String[] args) {
		dataStore = new DataStore(new File("./cache/"));
		// Preloads the first 20 containers of three indexes before the per-id lookups below read
		// from them.
		for(int i = 0; i < 20; i++) {
			dataStore.getIndex(19).getContainer(i).cacheAllFileData();
		}
		for(int i = 0; i < 20; i++) {
			dataStore.getIndex(18).getContainer(i).cacheAllFileData();
		}
		for(int i = 0; i < 20; i++) {
			dataStore.getIndex(7).getContainer(i).cacheAllFileData();
		}
		for(int i = 0; i < items.length; i++) {
			try {
				ItemDefinition def = ItemDefinition.get(dataStore, i);
				// Only loaded definitions are kept, so lastItem ends at the largest loaded id even
				// when there are gaps below it.
				if(def.loaded) {
					items[i] = def;
					lastItem = i;
				}
			} catch(Exception e) {
				continue;
			}
		}
		// Pre-sizing to lastItem + 1 rows lets loadItems write each row at the position equal to
		// its id with set; rows for ids that did not load stay null.
		itemListModel.setSize(lastItem + 1);
		for(int i = 0; i < npcs.length; i++) {
			try {
				NPCDefinition def = NPCDefinition.get(dataStore, i);
				if(def.loaded) {
					npcs[i] = def;
					lastNPC = i;
				}
			} catch(Exception e) {
				continue;
			}
		}
		npcListModel.setSize(lastNPC + 1);
		// Runs only after both scans, once every definition needed later is held in the arrays.
		dataStore.clearMemory();
		SwingUtilities.invokeLater(DefinitionList::new);
	}

	public DefinitionList() {
		super("RS3 Definition List");
		setBounds(0, 0, 350, 500);
		setLayout(new BorderLayout());
		JTabbedPane tabHolder = new JTabbedPane();
		JPanel itemsPanel = new JPanel();
		tabHolder.add("Items", itemsPanel);
		itemsPanel.setLayout(new BorderLayout());
		itemList.setModel(itemListModel);
		JScrollPane itemScroll = new JScrollPane(itemList);
		itemsPanel.add("Center", itemScroll);
		itemsPanel.add("South", itemFilter);
		itemFilter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				applyFilter();
			}
			
			public void applyFilter() {
				// Both sides are lowercased, so matching ignores case, and an empty filter keeps
				// every loaded entry. The model is cleared and refilled, so after any edit a row's
				// position no longer equals its id; the "id: " prefix still carries it.
				String filter = itemFilter.getText().toLowerCase();
				itemListModel.clear();
				for(int i = 0; i <= lastItem; i++) {
					try {
						// A null slot throws here and the catch skips it.
						if(items[i].loaded && items[i].name.toLowerCase().contains(filter)) {
							itemListModel.addElement(i + ": " + items[i].name);
						}
					} catch(Exception e) {
						continue;
					}
				}
			}
		});
		JPanel npcPanel = new JPanel();
		tabHolder.add("NPCs", npcPanel);
		npcPanel.setLayout(new BorderLayout());
		npcList.setModel(npcListModel);
		JScrollPane npcScroll = new JScrollPane(npcList);
		npcPanel.add("Center", npcScroll);
		npcPanel.add("South", npcFilter);
		npcFilter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				applyFilter();
			}
			
			public void applyFilter() {
				String filter = npcFilter.getText().toLowerCase();
				// Same rebuild as the item filter, but null slots are skipped explicitly and any
				// other exception is printed before moving on.
				npcListModel.clear();
				for(int i = 0; i <= lastNPC; i++) {
					try {
						if(npcs[i] == null) {
							continue;
						}
						if(npcs[i].loaded && npcs[i].name.toLowerCase().contains(filter)) {
							// Example: id 5 named Guard with combat 21 becomes "5: Guard (cb 21)";
							// with combat 0 the suffix is left off.
							npcListModel.addElement(i + ": " + npcs[i].name + (npcs[i].combat > 0 ? " (cb " + npcs[i].combat + ")" : ""));
						}
					} catch(Exception e) {
						e.printStackTrace();
						continue;
					}
				}
			}
		});
		add(tabHolder);
		setLocationRelativeTo(null);
		setVisible(true);
		// Rows are filled after the frame is shown, on the event thread that built it.
		loadItems();
		loadNPCs();
	}
	
	/**
	 * Writes each loaded item into the row whose index is its id; this relies on main having sized
	 * the model first. Null slots throw and are skipped by the catch.
	 */
	private void loadItems() {
		for(int i = 0; i <= lastItem; i++) {
			try {
				if(items[i].loaded) {
					itemListModel.set(i, i + ": " + items[i].name);
				}
			} catch(Exception e) {
				continue;
			}
		}
	}
	
	private void loadNPCs() {
		for(int i = 0; i <= lastNPC; i++) {
			try {
				if(npcs[i].loaded) {
					// Uses the same row format as the NPC filter, so rows look alike before and
					// after filtering.
					npcListModel.set(i, i + ": " + npcs[i].name + (npcs[i].combat > 0 ? " (cb " + npcs[i].combat + ")" : ""));
				}
			} catch(Exception e) {
				continue;
			}
		}
	}
}
