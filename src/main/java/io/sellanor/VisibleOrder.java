/*
 * Reorders full so the chosen items take the positions that chosen items held, in chosen order.
 */
package io.sellanor;

import java.util.ArrayList;
import java.util.List;

final class VisibleOrder {
	private VisibleOrder() {}

	/**
	 * Full [a,b,c,d] with selected [d,b] gives [a,d,c,b]; selected items absent from full are
	 * appended.
	 */
	static List<String> replace(List<String> full, List<String> selected) {
		List<String> out = new ArrayList<>(full);
		int chosen = 0;
		for (int i = 0; i < out.size() && chosen < selected.size(); i++) {
			if (selected.contains(out.get(i))) {
				out.set(i, selected.get(chosen));
				chosen++;
			}
		}
		for (; chosen < selected.size(); chosen++) out.add(selected.get(chosen));
		return out;
	}
}
