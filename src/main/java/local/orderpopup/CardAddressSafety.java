/*
 * Builds an ordered address list from recognised screen boxes, each read by reflection as text in
 * field a and integers in fields b, c, d and e. beside turns one A or B route mark into an address
 * by joining cleaned fragments near it. labelled picks the rightmost A mark that has a B mark
 * after it, and returns the A address, the stops between the marks and the B address. addresses
 * chooses among labelled, the incoming card text parser and the AppHelpers result, depending on
 * the screen phase. A box without one of these fields throws, and the exception reaches the caller
 * except inside the sort comparators, which treat the pair as equal.
 */
package local.orderpopup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CardAddressSafety {
	/**
	 * Reads the public field a by reflection and trims it; a null field becomes the text "null".
	 */
	private static String text(Object value) throws Exception {
		return String.valueOf(value.getClass().getField("a").get(value)).trim();
	}

	private static int num(Object value, String field) throws Exception {
		return value.getClass().getField(field).getInt(value);
	}

	/**
	 * Matches either the Cyrillic or the Latin spelling of a mark exactly, after trimming.
	 */
	private static boolean label(Object value, String ru, String en)
			throws Exception {
		return text(value).equals(ru) || text(value).equals(en);
	}

	// Joins the address fragments lying below a route mark into one address.
	private static String beside(Object mark, ArrayList<?> all)
			throws Exception {
		// Example: a mark with c=100 and e=120 has center 110, so a candidate qualifies only if
		// its e is at least 88, its c is at most 132, its b is at least the mark's d minus 8, and
		// its text survives cleaning; the candidate whose midpoint is nearest 110 wins, and on a
		// tie the earlier box is kept.
		int center = (num(mark, "c") + num(mark, "e")) / 2, height = Math
				.max(20, num(mark, "e") - num(mark, "c")), closest = Integer.MAX_VALUE;
		Object line = null;
		for (Object candidate : all)
			if (num(candidate, "b") >= num(mark, "d") - 8
					&& num(candidate, "e") >= num(mark, "c") - 12
					&& num(candidate, "c") <= num(mark, "e") + 12
					&& !ScreenAddressRepair.cleanAddress(text(candidate))
							.isEmpty()) {
				int distance = Math.abs((num(candidate, "c") + num(candidate, "e")) / 2
						- center);
				if (distance < closest) {
					closest = distance;
					line = candidate;
				}
			}
		if (line == null)
			return "";
		ArrayList<Object> fragments = new ArrayList<Object>();
		fragments.add(line);
		// The left bound starts 60 before the mark's c and the right bound is open until the loop
		// below narrows them.
		int leftGuide = num(mark, "c") - 60, rightGuide = Integer.MAX_VALUE;
		// Neighbouring route marks bound the horizontal range of this address.
		for (Object guide : all)
			if (label(guide, "А", "A") || label(guide, "Б", "B")) {
				if (num(guide, "c") > num(mark, "e"))
					rightGuide = Math.min(rightGuide, num(guide, "c") - 12);
				if (num(guide, "e") < num(mark, "c"))
					leftGuide = Math.max(leftGuide, num(guide, "e") + 2);
			}
		// Other fragments must lie within 24 of the chosen line's b, start inside the guides, and
		// start no later than 12 past the mark's e.
		for (Object fragment : all)
			if (fragment != line
					&& Math.abs(num(fragment, "b") - num(line, "b")) <= 24
					&& num(fragment, "c") >= leftGuide
					&& num(fragment, "c") < rightGuide
					&& num(fragment, "c") <= num(mark, "e") + 12)
				fragments.add(fragment);
		Collections.sort(fragments, new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				try {
					return Integer.compare(num(a, "c"), num(b, "c"));
				} catch (Exception error) {
					return 0;
				}
			}
		});
		String result = "";
		int lastRight = -1;
		// Joining stops at the first gap over 24 between a fragment's c and the previous
		// fragment's e, or at a fragment that cleans to nothing, so any text after such a break is
		// dropped.
		for (Object fragment : fragments) {
			if (lastRight >= 0 && num(fragment, "c") - lastRight > 24)
				break;
			String cleaned = ScreenAddressRepair.cleanAddress(text(fragment));
			if (cleaned.isEmpty())
				break;
			result += (result.isEmpty() ? "" : " ") + cleaned;
			lastRight = num(fragment, "e");
		}
		return ScreenAddressRepair.cleanAddress(result);
	}

	public static ArrayList<String> labelled(ArrayList<?> all)
			throws Exception {
		Object firstMark = null;
		Object secondMark = null;
		int rightSide = -1;
		// Any B mark starting after the A mark's e qualifies if both marks yield an address; the
		// test on rightSide keeps the rightmost such A, and for that A the last qualifying B in
		// list order wins.
		for (Object a : all) {
			if (!label(a, "А", "A"))
				continue;
			for (Object b : all)
				if (label(b, "Б", "B") && num(b, "c") > num(a, "e")
						&& num(a, "c") > rightSide
						&& !beside(a, all).isEmpty()
						&& !beside(b, all).isEmpty()) {
					rightSide = num(a, "c");
					firstMark = a;
					secondMark = b;
				}
		}
		ArrayList<String> result = new ArrayList<String>();
		// Without a qualifying pair the result is an empty list.
		if (firstMark == null)
			return result;
		ArrayList<Object> between = new ArrayList<Object>();
		// Stops are boxes lying strictly between the two marks along c and e, not above the A
		// mark's d minus 8, and sorted by c.
		for (Object route : all)
			if (num(route, "c") > num(firstMark, "e")
					&& num(route, "e") < num(secondMark, "c")
					&& num(route, "b") >= num(firstMark, "d") - 8)
				between.add(route);
		Collections.sort(between, new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				try {
					return Integer.compare(num(a, "c"), num(b, "c"));
				} catch (Exception ignored) {
					return 0;
				}
			}
		});
		result.add(beside(firstMark, all));
		for (Object route : between) {
			String value = ScreenAddressRepair.cleanAddress(text(route));
			// Bare mark letters and bullet glyphs that were recognised as boxes are not taken as
			// stops.
			if (!value.isEmpty()
					&& !Arrays.asList("А", "A", "Б", "B", "○", "•").contains(value))
				result.add(value);
		}
		result.add(beside(secondMark, all));
		return ScreenAddressRepair.clean(result);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<String> addresses(ArrayList<?> all,
			List<String> lines) throws Exception {
		// On an incoming card, the mark-based result wins if it has at least two entries, and then
		// the card text parser wins if it gives exactly two; otherwise control falls through to
		// the helper, and the destination check below is skipped for this phase.
		if ("incoming".equals(ScreenRouteRepair.phase(lines))) {
			ArrayList<String> bound = labelled(all);
			if (bound.size() >= 2)
				return bound;
			ArrayList<String> card = IncomingCardTextRepair.addresses(lines);
			if (card.size() == 2)
				return card;
		}
		// The helper class and method are looked up by name at run time, and any lookup or
		// invocation failure propagates to the caller.
		Class<?> helper = Class.forName("app.util2.AppHelpers");
		Method method = helper.getMethod("originalAddresses", ArrayList.class, List.class);
		ArrayList<String> result = (ArrayList<String>) method.invoke(null, all, lines);
		String phase = ScreenRouteRepair.phase(lines);
		// Example: a B mark with c=300 and e=330 confirms the last address if a box with that
		// exact text has b at least the mark's d and c within 60 of 300, because the mark's width
		// of 30 is below 60.
		if (result.size() >= 2 && !phase.equals("incoming")) {
			String finish = result.get(result.size() - 1);
			boolean bound = false;
			// The destination is trusted only when it sits below a "B" mark.
			for (Object mark : all)
				if (label(mark, "Б", "B"))
					for (Object candidate : all)
						if (text(candidate).equals(finish)
								&& num(candidate, "b") >= num(mark, "d")
								&& Math.abs(num(candidate, "c") - num(mark, "c")) <= Math
										.max(60, num(mark, "e")
												- num(mark, "c")))
							bound = true;
			// An unconfirmed destination reduces the list to its first entry, which also drops any
			// stops.
			if (!bound) {
				ArrayList<String> guarded = new ArrayList<String>();
				guarded.add(result.get(0));
				return guarded;
			}
		}
		return result;
	}

}
