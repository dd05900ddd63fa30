/*
 * Holds one process-wide last-in, first-out stack of undo snapshots, each a string-keyed map.
 * Callers push with addUndoList and take back the newest with undo. Only getInstance is
 * synchronized; the list operations are not.
 */
package net.obdefen.myojiAndroid;

import java.util.ArrayList;
import java.util.Map;

public class SharedUndoManager {
	static private SharedUndoManager instance;
	
	ArrayList<Map<String, Object>> thisList;
	
	private SharedUndoManager() {
		thisList = new ArrayList<Map<String, Object>>();
	}
	
	public static synchronized SharedUndoManager getInstance() {
		if (instance == null) {
			instance = new SharedUndoManager();
		}
		return instance;
	}
	
	public boolean canUndo() {
		boolean ret = true;
		if (thisList.size() == 0) {
			ret = false;
		}
		return ret;
	}
	
	public Map<String, Object> undo() {
		Map<String, Object> ret = null;
		if (thisList.size() == 0) {
			return null;
		}
		// Reads and then removes the last element, so repeated calls go back from the newest entry
		// to the oldest.
		ret = thisList.get(thisList.size() - 1);
		thisList.remove(thisList.size() - 1);
		return ret;
	}
	
	public void addUndoList(Map<String, Object> input) {
		thisList.add(input);
	}
}
